/*
 * Stand-in for the outside HTTP library's POST request and its builder: a real POST with
 * java.net on a worker thread, whose reply reaches the listener on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ANRequest {
    private final PostRequestBuilder request;

    private ANRequest(PostRequestBuilder request) {
        this.request = request;
    }

    /** Sends the request; onResponse gets a 2xx reply's body, onError any other reply or failure. */
    public void getAsString(StringRequestListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        // Each request gets a new thread here, whereas the library runs its requests on its own
        // thread pool.
        new Thread(() -> {
            try {
                String reply = send();
                main.post(() -> listener.onResponse(reply));
            } catch (IOException e) {
                main.post(() -> listener.onError(new ANError(String.valueOf(e.getMessage()), e)));
            }
        }).start();
    }

    private String send() throws IOException {
        String body = request.form.isEmpty() ? request.body : formBody();
        String contentType = request.contentType;
        if (contentType == null) {
            contentType = request.form.isEmpty() ? "text/plain" : "application/x-www-form-urlencoded";
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String reply = in == null ? "" : read(in);
            if (status / 100 != 2) {
                throw new IOException(reply.isEmpty() ? "HTTP " + status : reply);
            }
            return reply;
        } finally {
            connection.disconnect();
        }
    }

    private String formBody() throws IOException {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : request.form.entrySet()) {
            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(field.getKey(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
        }
        return body.toString();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    public static final class PostRequestBuilder {
        private final String url;
        private String body = "";
        private String contentType;
        private final Map<String, String> form = new LinkedHashMap<>();

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        /**
         * The priority is ignored here, whereas the library uses it to order queued requests in
         * its executor.
         */
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        /** The whole body as a string. */
        public PostRequestBuilder addStringBody(String body) {
            this.body = body;
            return this;
        }

        /** A form field; any field makes the body a URL-encoded form. */
        public PostRequestBuilder addBodyParameter(String name, String value) {
            form.put(name, value);
            return this;
        }

        public PostRequestBuilder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
