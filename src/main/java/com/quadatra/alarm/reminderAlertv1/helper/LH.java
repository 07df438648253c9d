/*
 * Sends every message to Logcat at debug level under one fixed tag, so all app output can be
 * filtered together.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.util.Log;

/**
 * The app's debug log. Takes null, as callers pass exception messages.
 */
public class LH {
    private static final String TAG = "Birthdays";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
