/*
 * Reacts only to the boot-completed broadcast and passes all work to NotificationHelper, whose
 * scheduling also decides whether a missed reminder is due now.
 */
package com.quadatra.alarm.reminderAlertv1.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadatra.alarm.reminderAlertv1.helper.LH;

/**
 * Alarms and notifications don't survive a reboot: schedules the daily reminder again (running it
 * at once if today's reminder time passed while the phone was off) and posts the permanent
 * notification again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered here is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        LH.log("boot completed");
        // daysAhead 0 without remind-again, so a reminder that already ran today is not repeated.
        NotificationHelper.startNotificationService(0, false);
        NotificationHelper.restartPermanentNotificationIfActivated(context.getApplicationContext());
    }
}
