/*
 * Forwards each alarm broadcast to runDailyReminder with the application context, which outlives
 * this short onReceive call.
 */
package com.quadatra.alarm.reminderAlertv1.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadatra.alarm.reminderAlertv1.helper.LH;

/**
 * Woken by the daily reminder alarm (NotificationHelper.startNotificationService): posts the
 * reminders of the day and schedules the next day.
 */
public class DailyReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LH.log("daily reminder alarm");
        // The intent is not inspected: any broadcast reaching this receiver runs the reminder.
        NotificationHelper.runDailyReminder(context.getApplicationContext());
    }
}
