/*
 * Stand-in for the BugSense crash-reporting service (its library is not served on Maven Central).
 * It reports nothing anywhere: it only keeps the session's key and logging flag and writes a log line.
 */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    private static String apiKey;
    private static boolean logging;

    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String key) {
        apiKey = key;
        if (logging) {
            Log.d(TAG, "session started for " + context.getPackageName());
        }
    }

    public static void setLogging(boolean enabled) {
        logging = enabled;
        if (enabled) {
            Log.d(TAG, "logging on, session " + (apiKey != null ? "started" : "not started"));
        }
    }
}
