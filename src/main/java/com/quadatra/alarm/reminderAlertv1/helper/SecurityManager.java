/*
 * Looks the device id up in the settings on every call. Nothing is cached, so a newly stored value
 * is used at once.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

/**
 * The device id sent to the report API (CrashHelper). None ships with the app: it is read from the
 * setting "xDeviceId", empty while it is unset.
 */
public class SecurityManager {

    private static final String X_DEVICE_ID = "xDeviceId";

    public static String getXDeviceId() {
        return SettingsManager.instance.getSPref(X_DEVICE_ID, "");
    }
}
