/*
 * Receives the system's boot and app-update broadcasts as well as the two sync actions this class
 * schedules. Boot and update only re-apply the alarms from the settings. A sync action is handed
 * to a background thread kept alive with goAsync, which checks the setting and its preconditions
 * before syncing. setAlarm and getPendingIntent build the same PendingIntent for setting and for
 * cancelling, with one request code per action, so each sync can be changed without touching the
 * other.
 */
package com.quadatra.alarm.reminderAlertv1.contactManagement;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

/**
 * Runs the automatic syncs that AutoSyncerPhoneBook and AutoSyncerFacebook schedule: a daily,
 * inexact repeating alarm per sync, each with its own action. A sync runs only while its setting
 * is on (the premium gate is where it is switched on: DialogHelper, SettingsFragment,
 * FacebookImportManager); the phone book also needs READ_CONTACTS. After a reboot (which clears
 * alarms) the alarms are set again from the settings.
 */
public class AutoSyncReceiver extends BroadcastReceiver {
    static final String ACTION_SYNC_PHONE_BOOK = "com.quadatra.alarm.reminderAlertv1.action.AUTO_SYNC_PHONE_BOOK";
    static final String ACTION_SYNC_FACEBOOK = "com.quadatra.alarm.reminderAlertv1.action.AUTO_SYNC_FACEBOOK";

    private static final int REQUEST_CODE_PHONE_BOOK = 7301;
    private static final int REQUEST_CODE_FACEBOOK = 7302;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        // Both alarms are re-applied from the stored settings; toggle(false) cancels, so a
        // switched-off sync has no alarm afterwards.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            AutoSyncerPhoneBook.toggle(SettingsManager.instance.getBPref(SettingsManager.Settings.AUTO_SYNC_PHONE_BOOK, false));
            AutoSyncerFacebook.toggle(SettingsManager.instance.getBPref(SettingsManager.Settings.AUTO_SYNC_FACEBOOK, false));
            return;
        }
        if (!ACTION_SYNC_PHONE_BOOK.equals(action) && !ACTION_SYNC_FACEBOOK.equals(action)) {
            return;
        }

        // The application context outlives this call, while the receiver's context is only meant
        // for onReceive.
        final Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast open after onReceive returns; the finally block always calls
        // finish, even when the sync throws.
        final PendingResult pendingResult = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (ACTION_SYNC_PHONE_BOOK.equals(action)) {
                        syncPhoneBook(appContext);
                    } else {
                        syncFacebook(appContext);
                    }
                } catch (Exception e) {
                    // A failed sync is only logged; the alarm stays set and the next run tries
                    // again.
                    LH.log("auto sync failed: " + e.getMessage());
                } finally {
                    pendingResult.finish();
                }
            }
        }).start();
    }

    private static void syncPhoneBook(Context context) {
        // The setting is checked again when the alarm fires, so an alarm left over after switching
        // off does nothing.
        if (!SettingsManager.instance.getBPref(SettingsManager.Settings.AUTO_SYNC_PHONE_BOOK, false)) {
            LH.log("auto sync phone book: off");
            return;
        }
        // The permission can be revoked after the sync was switched on; without it the run is
        // skipped rather than failing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            LH.log("auto sync phone book: no contacts permission");
            return;
        }
        LH.log("auto sync phone book: start");
        // The one-argument sync has no UI: no loader, no stats dialog, no notification.
        PhoneBook.getInstance().syncPhoneBookBirthdaysAndAnniversaries(context);
    }

    private static void syncFacebook(Context context) {
        if (!SettingsManager.instance.getBPref(SettingsManager.Settings.AUTO_SYNC_FACEBOOK, false)) {
            LH.log("auto sync facebook: off");
            return;
        }
        if (!FacebookHelper.isPersonalLinkSet()) {
            LH.log("auto sync facebook: no personal link");
            return;
        }
        // Without a network the run is skipped, and the next daily alarm tries again.
        if (!Helper.isNetworkAvailable(context)) {
            LH.log("auto sync facebook: no network");
            return;
        }
        LH.log("auto sync facebook: start");
        // Without an activity the import runs on this thread and shows nothing.
        FacebookImportManager.startImport(null, null, FacebookHelper.getPersonalLink());
    }

    /**
     * Sets (on) or cancels (off) the daily alarm for the given sync action. The first run comes
     * about fifteen minutes after switching on, then about once a day.
     */
    static void setAlarm(Context context, String action, boolean on) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingIntent(context, action);
        if (on) {
            // RTC does not wake the device, so the alarm is delivered when the device is next
            // awake; an inexact repeating alarm lets the system batch it with others.
            alarmManager.setInexactRepeating(AlarmManager.RTC,
                    System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                    AlarmManager.INTERVAL_DAY, pendingIntent);
            LH.log("auto sync scheduled: " + action);
        } else {
            alarmManager.cancel(pendingIntent);
            // Cancelling the PendingIntent as well leaves no live token behind once the alarm is
            // removed.
            pendingIntent.cancel();
            LH.log("auto sync cancelled: " + action);
        }
    }

    private static PendingIntent getPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, AutoSyncReceiver.class);
        intent.setAction(action);
        // Any action other than the phone-book one gets the Facebook code.
        int requestCode = ACTION_SYNC_PHONE_BOOK.equals(action) ? REQUEST_CODE_PHONE_BOOK : REQUEST_CODE_FACEBOOK;
        // The same component, action and request code give the same PendingIntent, so the off path
        // cancels the alarm that the on path set, and FLAG_UPDATE_CURRENT reuses it instead of
        // making a new one.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
