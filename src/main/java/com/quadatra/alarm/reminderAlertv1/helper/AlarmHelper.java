/*
 * Schedules and cancels wake-up alarms that broadcast to a given receiver class. The PendingIntent
 * is built only from the request code and the receiver class, so scheduling and stopping with the
 * same pair refer to the same alarm.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.quadatra.alarm.reminderAlertv1.MyApplication;

import java.util.Calendar;

public class AlarmHelper {

    /**
     * Scheduling again with the same requestCode and receiver replaces the earlier alarm instead
     * of adding a second one.
     */
    public static void scheduleAlarmFor(Context context, Calendar calendar, int requestCode, Class<?> receiver) {
        PendingIntent pendingIntent = getPendingIntentForNotification(context, requestCode, receiver);
        scheduleAlarmFor(context, calendar, pendingIntent);
    }

    /**
     * RTC_WAKEUP takes wall-clock milliseconds and wakes the device; the AllowWhileIdle variants
     * still fire in Doze.
     */
    public static void scheduleAlarmFor(Context context, Calendar calendar, PendingIntent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // From API 31 an exact alarm throws without the exact-alarm grant, which Android 14 no
        // longer gives by default; the inexact alarm may come a little late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
            return;
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), intent);
    }

    public static void stopAlarmService(int requestCode, Class<?> receiver) {
        // The application context is enough, because PendingIntent matching depends on the request
        // code and the intent, not on the context instance.
        Context context = MyApplication.applicationContext;
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent intent = getPendingIntentForNotification(context, requestCode, receiver);
        alarmMgr.cancel(intent);
        LH.log("Legacy Service stopped.");
    }

    /**
     * The intent carries only the component, so equal id and receiver give a matching
     * PendingIntent. FLAG_IMMUTABLE is required on API 31 and later.
     */
    private static PendingIntent getPendingIntentForNotification(Context context, int id, Class<?> receiver) {
        Intent intent = new Intent(context, receiver);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
