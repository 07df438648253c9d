/*
 * Reads the report API credentials from the settings on every call, so a value stored later is
 * used at once.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

/**
 * Credentials of the report API (CrashHelper). None ship with the app: they are read from the
 * setting "apiCredentials", empty while it is unset.
 */
public class ApiHelper {

    private static final String API_CREDENTIALS = "apiCredentials";

    public static String getApiCredentials() {
        return SettingsManager.instance.getSPref(API_CREDENTIALS, "");
    }
}
