/*
 * Decides whether the daily reminder skipped runs by comparing the current time with a reference,
 * the latest of the last reminder check, the time reminders were switched on and the last reported
 * gap. isReminderOn walks back one day at a time from today's reminder time to that reference,
 * counts the days and events missed, stores them in the static fields and saves the report time so
 * that the same gap is reported once.
 */
package com.quadatra.alarm.reminderAlertv1.notification;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import java.util.Calendar;

/**
 * Finds out whether the daily reminder stopped running (the system or another app stopped the
 * app), from the time of its last run (LAST_NOTIFICATION_CHECK). The result of the last
 * isReminderOn() stays in the static fields, which ReminderOffActivity shows.
 */
public class ReminderServiceHelper {

    /** reminder days that passed without a run */
    public static int daysWhereReminderWasOff = 0;
    /** events whose day was one of those days */
    public static int missedBirthdaysWhileReminderWasOff = 0;

    /** plain pref (millis): when a gap was last reported; a gap is reported once */
    private static final String REMINDER_OFF_REPORTED = "reminderOffReported";
    /** a run counts as missed only this long after its time */
    private static final long GRACE_MILLIS = 60 * 60 * 1000L;
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;
    /** at most this many days are looked back */
    private static final int MAX_DAYS = 3660;

    /**
     * @return false if reminders are switched on but the reminder has not run for more than a day,
     * missing at least one reminder time; then daysWhereReminderWasOff and
     * missedBirthdaysWhileReminderWasOff describe the gap. True otherwise, also while reminders are
     * switched off or before the reminder was ever started.
     */
    public static boolean isReminderOn() {
        // These are reset first, so a true result never leaves numbers from an earlier call.
        daysWhereReminderWasOff = 0;
        missedBirthdaysWhileReminderWasOff = 0;

        if (!NotificationHelper.isReminderActivated()) {
            return true;
        }

        // Because the last report time is included, a gap already reported is never counted again,
        // and because the switch-on time is included, days before reminders were switched on are
        // never counted.
        long reference = Math.max(SettingsManager.instance.getLPref(SettingsManager.Settings.LAST_NOTIFICATION_CHECK, 0),
                Math.max(SettingsManager.instance.getLPref(NotificationHelper.REMINDER_ACTIVE_SINCE, 0),
                        SettingsManager.instance.getLPref(REMINDER_OFF_REPORTED, 0)));
        long now = System.currentTimeMillis();
        // A reference of zero means none of the three prefs was ever set; a gap of one day or less
        // can't span a whole missed run.
        if (reference <= 0 || now - reference <= DAY_MILLIS) {
            return true;
        }

        // reminder times after the reference that are due by now, as days before today
        Calendar todaysRun = NotificationHelper.getReminderTimeOfDay(Calendar.getInstance());
        int newestMissed = -1;
        int oldestMissed = -1;
        // Example: reminder at 9:00, reference two days ago at 10:00, now 12:00. Day 0 (today
        // 9:00) and day 1 are overdue, so newest is 0 and oldest is 1; day 2 (9:00) is before the
        // reference and ends the loop, giving 2 days.
        for (int daysBack = 0; daysBack <= MAX_DAYS; daysBack++) {
            Calendar run = (Calendar) todaysRun.clone();
            run.add(Calendar.DATE, -daysBack);
            // Runs only get older as daysBack grows, so the first one at or before the reference
            // ends the walk.
            if (run.getTimeInMillis() <= reference) {
                break;
            }
            // Skips runs not yet due, or due less than the grace hour ago; these can only come
            // before any missed run in the walk.
            if (run.getTimeInMillis() > now - GRACE_MILLIS) {
                continue;
            }
            // Walking backwards, the first overdue run found is the newest one.
            if (newestMissed < 0) {
                newestMissed = daysBack;
            }
            oldestMissed = daysBack;
        }

        if (newestMissed < 0) {
            return true;
        }

        // The overdue runs form an unbroken stretch of days, so the span, counted inclusively, is
        // their number.
        daysWhereReminderWasOff = oldestMissed - newestMissed + 1;
        missedBirthdaysWhileReminderWasOff = countEventsOnDays(newestMissed, oldestMissed);
        // Moves the reference to now for the next call.
        SettingsManager.instance.setPref(REMINDER_OFF_REPORTED, now);
        LH.log("reminder was off for " + daysWhereReminderWasOff + " days, missed " + missedBirthdaysWhileReminderWasOff);
        return false;
    }

    /**
     * Holds the result of the last isReminderOn call; it is 0 before any call and after a call
     * that returned true.
     */
    public static int getMissedBirthdaysWhileReminderWasOff() {
        return missedBirthdaysWhileReminderWasOff;
    }

    /**
     * Counts the events (with reminders on) whose day lies between newest and oldest days before
     * today, each event once.
     */
    private static int countEventsOnDays(int newestDaysBack, int oldestDaysBack) {
        // A gap of 365 days or more is taken to contain every event's day, so every event with
        // reminders on is counted.
        boolean wholeYear = oldestDaysBack - newestDaysBack >= 365;
        int count = 0;
        for (Event event : EventListCache.instance.getAllEventList()) {
            if (!NotificationHelper.isNotificationActivatedForEvent(event)) {
                continue;
            }
            // Uses the same days-before-today scale as the bounds, so newest 0 and oldest 1 count
            // events whose last date was today or yesterday.
            int daysSince = event.getDaySinceLastDateOccurrence();
            if (wholeYear || (daysSince >= newestDaysBack && daysSince <= oldestDaysBack)) {
                count++;
            }
        }
        return count;
    }
}
