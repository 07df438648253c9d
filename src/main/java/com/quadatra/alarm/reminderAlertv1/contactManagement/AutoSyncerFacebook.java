/*
 * Turns the Facebook sync alarm on or off through AutoSyncReceiver, using the application context
 * so callers need no context of their own.
 */
package com.quadatra.alarm.reminderAlertv1.contactManagement;

import com.quadatra.alarm.reminderAlertv1.MyApplication;

/**
 * Starts or stops the automatic Facebook sync: a daily alarm whose AutoSyncReceiver imports the
 * stored personal birthday feed (FACEBOOK_SYNC_PERSONAL_LINK) while AUTO_SYNC_FACEBOOK is on.
 */
public class AutoSyncerFacebook {

    public static void toggle(boolean on) {
        AutoSyncReceiver.setAlarm(MyApplication.applicationContext, AutoSyncReceiver.ACTION_SYNC_FACEBOOK, on);
    }
}
