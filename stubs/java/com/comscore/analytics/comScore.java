// Stand-in for the comScore analytics SDK's comScore class: that API is not served. It keeps what
// it is handed.
package com.comscore.analytics;

import android.content.Context;

/**
 * Keeps every value handed to it in static fields for its getters to return and sends nothing,
 * unlike the comScore SDK, which reports measurement data.
 */
public class comScore {
    private static Context sAppContext;
    private static String sCustomerC2;
    private static String sPublisherSecret;
    private static int sAutoUpdateInterval;
    private static boolean sAutoUpdateInForegroundOnly;

    public static void setAppContext(Context context) {
        sAppContext = context;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    public static void setCustomerC2(String c2) {
        sCustomerC2 = c2;
    }

    public static String getCustomerC2() {
        return sCustomerC2;
    }

    public static void setPublisherSecret(String publisherSecret) {
        sPublisherSecret = publisherSecret;
    }

    public static String getPublisherSecret() {
        return sPublisherSecret;
    }

    public static void enableAutoUpdate(int intervalInSeconds, boolean foregroundOnly) {
        sAutoUpdateInterval = intervalInSeconds;
        sAutoUpdateInForegroundOnly = foregroundOnly;
    }

    public static int getAutoUpdateInterval() {
        return sAutoUpdateInterval;
    }

    public static boolean isAutoUpdateInForegroundOnly() {
        return sAutoUpdateInForegroundOnly;
    }
}
