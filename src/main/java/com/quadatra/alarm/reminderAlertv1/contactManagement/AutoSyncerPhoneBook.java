/*
 * Turns the phone-book sync alarm on or off through AutoSyncReceiver, with the application context
 * so any caller can use it.
 */
package com.quadatra.alarm.reminderAlertv1.contactManagement;

import com.quadatra.alarm.reminderAlertv1.MyApplication;

/**
 * Starts or stops the automatic phone-book sync: a daily alarm whose AutoSyncReceiver runs
 * PhoneBook's sync without UI while AUTO_SYNC_PHONE_BOOK is on.
 */
public class AutoSyncerPhoneBook {

    public static void toggle(boolean on) {
        AutoSyncReceiver.setAlarm(MyApplication.applicationContext, AutoSyncReceiver.ACTION_SYNC_PHONE_BOOK, on);
    }
}
