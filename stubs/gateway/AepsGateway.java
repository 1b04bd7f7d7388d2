/*
 * Stand-in for the AEPS gateway, which can't be had here: a small HTTP server on loopback (the
 * JDK's HttpServer) that does the gateway's work from what it is sent. Banks, accounts and their
 * opening balances come from a data file (gateway.json beside this file); the transactions it
 * records live in memory while it runs.
 *   POST /NPWAPI/AEPS1Service.ashx?Method=1     the bank list, a JSON array of {IIN, BankName}
 *   POST /NPWAPIWH/AEPS1Service.ashx?&Method=N  form field CData, the request JSON in Base64:
 *        "2" cash withdrawal, "3" balance, "4" mini statement, "5" Aadhaar Pay, others authenticate
 *   POST /AppService.asmx                       SOAP 1.2 NPWA_AEPSTrnRecData(REQTYPE, TID)
 * Start: gateway.AepsGateway PORT SESSION_ID AUTH_KEY [DATA_FILE]
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AepsGateway {
    private static final Pattern TID = Pattern.compile("<TID>([^<]*)</TID>");
    private final HttpServer server;
    private final String sessionId;
    private final String authKey;
    private final String member;
    private final JSONArray banks;
    private final Map<String, Long> balances = new HashMap<>();
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    private final Map<String, String> recordAccounts = new HashMap<>();

    public AepsGateway(int port, String sessionId, String authKey, Path dataFile) throws IOException, JSONException {
        this.sessionId = sessionId;
        this.authKey = authKey;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        member = data.getString("member");
        banks = data.getJSONArray("banks");
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            balances.put(account.getString("UID") + "/" + account.getLong("IIN"), account.getLong("Balance"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/NPWAPI/AEPS1Service.ashx", exchange ->
                reply(exchange, "application/json", "1".equals(method(exchange)) ? banks.toString() : error("Unknown method")));
        server.createContext("/NPWAPIWH/AEPS1Service.ashx", exchange ->
                reply(exchange, "application/json", transaction(method(exchange), body(exchange))));
        server.createContext("/AppService.asmx", exchange ->
                reply(exchange, "application/soap+xml; charset=utf-8", recordData(body(exchange))));
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 3 ? args[3] : "stubs/gateway/gateway.json");
        AepsGateway gateway = new AepsGateway(Integer.parseInt(args[0]), args[1], args[2], data);
        System.out.println("AEPS gateway stand-in on " + gateway.url());
    }

    /** Scheme, host and port, as AepsSession's gateway URL takes them. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String transaction(String method, String body) {
        try {
            String cdata = form(body).get("CData");
            if (cdata == null) {
                return error("CData is missing");
            }
            JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(cdata), StandardCharsets.UTF_8));
            if (!sessionId.equals(request.optString("SSNID")) || !authKey.equals(request.optString("ASKEY"))) {
                return error("Session expired, please log in again");
            }
            if (!htmlDecode(request.optString("RDCI")).contains("errCode=\"0\"")) {
                return error("Biometric data is not valid");
            }
            String type = type(method);
            if (type == null) {
                return success("Agent authenticated", record("Agent Authentication", request, "", 0, 0));
            }
            long iin = request.optLong("BIN");
            String bankName = null;
            for (int i = 0; i < banks.length(); i++) {
                if (banks.getJSONObject(i).getLong("IIN") == iin) {
                    bankName = banks.getJSONObject(i).getString("BankName");
                }
            }
            if (bankName == null) {
                return error("Unknown bank " + iin);
            }
            String account = request.optString("UID") + "/" + iin;
            Long balance = balances.get(account);
            if (balance == null) {
                return error("No account for this Aadhaar at " + bankName);
            }
            long amount = request.optLong("AMT");
            if (method.equals("2") || method.equals("5")) {
                if (amount <= 0) {
                    return error("Amount must be more than 0");
                }
                if (amount > balance) {
                    return error("Insufficient balance");
                }
                balance -= amount;
                balances.put(account, balance);
            } else {
                amount = 0;
            }
            String statement = method.equals("4") ? statement(account) : null;
            String id = record(type, request, bankName, amount, balance);
            recordAccounts.put(id, account);
            if (statement != null) {
                return success(statement, id);
            }
            return success(method.equals("3") ? "Balance: Rs " + balance
                    : type + " of Rs " + amount + " successful. Balance: Rs " + balance, id);
        } catch (IllegalArgumentException | JSONException e) {
            return error("CData is not Base64 JSON");
        }
    }

    private static String type(String method) {
        switch (method) {
            case "2": return "Cash Withdrawal";
            case "3": return "Balance Enquiry";
            case "4": return "Mini Statement";
            case "5": return "Aadhaar Pay";
            default: return null;
        }
    }

    private String record(String type, JSONObject request, String bankName, long amount, long balance) throws JSONException {
        String id = String.format(Locale.ROOT, "TRN%06d", records.size() + 1);
        JSONObject record = new JSONObject();
        record.put("FRNM", member);
        record.put("TRNID", id);
        record.put("ARNO", String.format(Locale.ROOT, "AR%08d", records.size() + 1));
        record.put("TRNTYP", type);
        record.put("TRNDATE", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ROOT).format(new Date()));
        record.put("BKNM", bankName);
        record.put("CMOBNO", request.optString("CNO"));
        record.put("UIDVID", request.optString("UID"));
        record.put("BRNO", String.format(Locale.ROOT, "%012d", 400000000000L + records.size() + 1));
        record.put("STATUS", "SUCCESS");
        record.put("AMT", String.valueOf(amount));
        record.put("CCF", "0");
        record.put("ABL", String.valueOf(balance));
        records.put(id, record);
        return id;
    }

    /** The account's recorded transactions, newest first, as an HTML table. */
    private String statement(String account) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : records.entrySet()) {
            if (account.equals(recordAccounts.get(entry.getKey()))) {
                rows.add(0, entry.getValue());
            }
        }
        StringBuilder html = new StringBuilder("<table><tr><th>Date</th><th>Type</th><th>Amount</th><th>Balance</th></tr>");
        for (JSONObject row : rows) {
            html.append("<tr><td>").append(row.getString("TRNDATE")).append("</td><td>").append(row.getString("TRNTYP"))
                    .append("</td><td>").append(row.getString("AMT")).append("</td><td>").append(row.getString("ABL")).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    private synchronized String recordData(String body) {
        Matcher tid = TID.matcher(body);
        JSONObject result = new JSONObject();
        try {
            JSONObject record = tid.find() && body.contains("NPWA_AEPSTrnRecData") ? records.get(tid.group(1)) : null;
            result.put("STCODE", record == null ? 1 : 0);
            result.put("STMSG", record == null ? "No transaction found" : record);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String text = result.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><NPWA_AEPSTrnRecDataResponse xmlns=\"http://tempuri.org/\"><NPWA_AEPSTrnRecDataResult>" + text
                + "</NPWA_AEPSTrnRecDataResult></NPWA_AEPSTrnRecDataResponse></soap12:Body></soap12:Envelope>";
    }

    private static String success(String text, String id) {
        return new JSONObject(Map.of("Success", text, "TrnID", id)).toString();
    }

    private static String error(String text) {
        return new JSONObject(Map.of("Error", text)).toString();
    }

    private static String htmlDecode(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    private static String method(HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        return form(query == null ? "" : query).getOrDefault("Method", "");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void reply(HttpExchange exchange, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
