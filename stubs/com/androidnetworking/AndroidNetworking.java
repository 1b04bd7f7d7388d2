/*
 * Stand-in for the outside HTTP request library (android-networking, which can't be had here),
 * under the names that the screens call: post(url) starts a POST request to url.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public final class AndroidNetworking {
    private AndroidNetworking() {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
