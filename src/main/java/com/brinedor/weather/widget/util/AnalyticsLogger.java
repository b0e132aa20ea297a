/*
 * Sends events to Logcat at info level under one tag, and joins an event with one key and value as
 * "event key=value".
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

/**
 * Writes the widget's events to Android's log.
 */
public class AnalyticsLogger {
    private static final String TAG = "AnalyticsLogger";

    public static void logEvent(String event) {
        Log.i(TAG, event);
    }

    public static void logEvent(String event, String key, String value) {
        Log.i(TAG, event + " " + key + "=" + value);
    }
}
