/*
 * Holds the session values for the whole process. NPHomePage writes them from its launch intent,
 * and MainActivity reads the gateway URL and the dialog title. The fields are static with plain
 * getters and setters, so every screen and test sees the value set last.
 */
package com.nornenix.model;

/**
 * The session that the host hands to NPHomePage, read by every screen. The gateway URL (scheme and
 * host, no trailing slash) is where the screens send their requests.
 */
public final class AepsSession {
    /**
     * Stays empty until the host or a test supplies a session.
     */
    private static String sessionId = "";
    private static String authKey = "";
    private static String themeColor = "#1565C0";
    private static String dialogTitle = "AEPS";
    /**
     * The coordinates are kept as text, just as the launch intent passes them.
     */
    private static String latitude = "0.0";
    private static String longitude = "0.0";
    /**
     * callService appends a slash and the service name to this value.
     */
    private static String gatewayUrl = "https://api.payments.example";

    private AepsSession() {
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String value) {
        sessionId = value;
    }

    public static String getAuthKey() {
        return authKey;
    }

    public static void setAuthKey(String value) {
        authKey = value;
    }

    public static String getThemeColor() {
        return themeColor;
    }

    public static void setThemeColor(String value) {
        themeColor = value;
    }

    public static String getDialogTitle() {
        return dialogTitle;
    }

    public static void setDialogTitle(String value) {
        dialogTitle = value;
    }

    public static String getLatitude() {
        return latitude;
    }

    public static void setLatitude(String value) {
        latitude = value;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static void setLongitude(String value) {
        longitude = value;
    }

    public static String getGatewayUrl() {
        return gatewayUrl;
    }

    public static void setGatewayUrl(String value) {
        gatewayUrl = value;
    }
}
