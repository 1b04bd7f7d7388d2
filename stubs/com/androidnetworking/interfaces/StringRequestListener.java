/* Stand-in for the outside HTTP library's reply listener: onError gets a failure, onResponse a reply's body. */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface StringRequestListener {
    void onError(ANError error);

    void onResponse(String response);
}
