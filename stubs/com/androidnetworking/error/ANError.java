/*
 * Stand-in for the outside HTTP library's error: a failed request, whose getErrorBody() gives the
 * error text (the server's reply where there was one).
 */
package com.androidnetworking.error;

public final class ANError extends Exception {
    public ANError(String text, Throwable cause) {
        super(text, cause);
    }

    public String getErrorBody() {
        return getMessage();
    }
}
