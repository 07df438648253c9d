/*
 * Schedules and posts the app's reminders. startNotificationService computes the next run with
 * getNextReminderTime and sets one alarm. When the alarm fires, runDailyReminder posts a
 * notification for each of today's events and each pre-warning day, stores the run time in
 * LAST_NOTIFICATION_CHECK and schedules the next day. That run time and REMINDER_ACTIVE_SINCE are
 * the shared state that lets a reminder missed while the device was off run at once. Reminders are
 * built by createReminderBuilder, which picks a channel matching the sound setting, and each
 * event's notification and intents are keyed by its event id.
 */
package com.quadatra.alarm.reminderAlertv1.notification;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.EventDetailActivity;
import com.quadatra.alarm.reminderAlertv1.LaterButtonActivity;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.AlarmHelper;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.EventHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.RingtoneHelper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's notifications: the daily reminder (scheduled with AlarmHelper, run by
 * DailyReminderReceiver), one notification per event of today and per pre-warning, the permanent
 * notification with the next events and the test notification.
 * <p>
 * An event's notification has the event id as its id, so hideNotification(context, eventId) and
 * NotificationManager.cancel(eventId) remove it.
 */
public class NotificationHelper {

    /** EVENT_NOTIFIER_TIME is stored as hour, divider, minute without padding, e.g. "8:5" for 08:05 */
    public static final String hourMinutesDivider = ":";
    /**
     * The default of 08:00, written in the stored format so parseTime reads it.
     */
    public static final String defaultTimeString = "8" + hourMinutesDivider + "0";
    /**
     * Days before an event on which a pre-warning is posted, used while EVENT_PRE_WARNING_INTERVAL
     * is unset. A first value of SettingsManager.noPreWarnValue means no pre-warnings.
     */
    public static final int[] defaultPreWarningInterval = {1};

    /** plain pref (millis): when the reminder was switched on; removed while it is off */
    static final String REMINDER_ACTIVE_SINCE = "reminderActiveSince";
    /** plain pref read by FeedbackDialog */
    private static final String FIRST_NOTIFICATION_FIRED = "firstNotificationFired";
    /**
     * Followed by the event id, so event 12 gives notification_activated_event_12.
     */
    private static final String NOTIFICATION_KEY_PREFIX = "notification_activated_event_";

    /**
     * Request code of the single daily alarm. Scheduling again with it replaces the pending one.
     */
    private static final int DAILY_REMINDER_REQUEST_CODE = 0;
    /**
     * A fixed id, so re-posting replaces the permanent notification instead of adding another. It
     * also serves as the request code of its tap intent.
     */
    private static final int PERMANENT_NOTIFICATION_ID = -1;
    /**
     * A fixed id, so repeated tests replace one another.
     */
    private static final int TEST_NOTIFICATION_ID = -2;
    /**
     * How many upcoming events the permanent notification lists.
     */
    private static final int PERMANENT_NOTIFICATION_EVENT_COUNT = 3;

    private static final String CHANNEL_REMINDER = "birthday_reminder";
    private static final String CHANNEL_REMINDER_SILENT = "birthday_reminder_silent";
    /**
     * Followed by the hex hash of the sound URI, giving one channel per custom sound.
     */
    private static final String CHANNEL_REMINDER_SOUND_PREFIX = "birthday_reminder_sound_";
    private static final String CHANNEL_PERMANENT = "permanent_notification";

    /**
     * Schedules the daily reminder at EVENT_NOTIFIER_TIME while EVENT_NOTIFIER_ACTIVATED is on, and
     * cancels it while it is off. Scheduling again replaces the pending alarm.
     *
     * @param daysAhead        0: the next reminder time from now on; n &gt; 0: the reminder time
     *                         n days from today (the reminder itself schedules the next day with 1)
     * @param remindAgainToday with daysAhead 0: whether a reminder time later today still runs when
     *                         today's reminder already ran (true after the user changed the time or
     *                         the pre-warnings)
     */
    public static void startNotificationService(int daysAhead, boolean remindAgainToday) {
        Context context = MyApplication.applicationContext;

        // Switching off cancels the pending alarm, not just the next scheduling, so no alarm fires
        // later.
        if (!isReminderActivated()) {
            AlarmHelper.stopAlarmService(DAILY_REMINDER_REQUEST_CODE, DailyReminderReceiver.class);
            // no reminder-off detection while the user has switched reminders off
            SettingsManager.instance.getPrefs().edit().remove(REMINDER_ACTIVE_SINCE).commit();
            LH.log("daily reminder switched off");
            return;
        }

        // Computed before REMINDER_ACTIVE_SINCE is written, so a fresh switch-on is not itself a
        // reference for a missed run.
        Calendar next = getNextReminderTime(Calendar.getInstance(), daysAhead, remindAgainToday);
        // Only the first activation time is kept; later reschedules leave it unchanged.
        if (!SettingsManager.instance.getPrefs().contains(REMINDER_ACTIVE_SINCE)) {
            SettingsManager.instance.setPref(REMINDER_ACTIVE_SINCE, System.currentTimeMillis());
        }
        scheduleDailyReminder(context, next);
    }

    /**
     * The next run of the daily reminder. When today's reminder time has passed without a run
     * since the reminder was switched on (device off, app stopped), the run is due now.
     */
    static Calendar getNextReminderTime(Calendar now, int daysAhead, boolean remindAgainToday) {
        Calendar next = getReminderTimeOfDay(now);
        // Counts from today's reminder time, not from now. At 23:00 with 1, the next run is
        // tomorrow at the reminder time.
        if (daysAhead > 0) {
            next.add(Calendar.DATE, daysAhead);
            return next;
        }

        long lastRun = SettingsManager.instance.getLPref(SettingsManager.Settings.LAST_NOTIFICATION_CHECK, 0);
        // A run stored at any time today counts, even one before the reminder time.
        boolean ranToday = lastRun > 0 && isSameDay(lastRun, now);

        // Example with an 08:00 reminder, now 10:00, switched on yesterday and no run today: the
        // reference is before 08:00, so it runs now. Had it run at 08:00 today, the next run is
        // tomorrow at 08:00.
        if (!next.after(now)) {
            long reference = Math.max(lastRun, SettingsManager.instance.getLPref(REMINDER_ACTIVE_SINCE, 0));
            // A reference after today's reminder time, for example switched on at 09:00 for an
            // 08:00 reminder, means nothing was missed. With no reference at all, nothing runs now
            // either.
            if (reference > 0 && reference < next.getTimeInMillis() && !ranToday) {
                // A clone, so scheduling never changes the caller's calendar.
                return (Calendar) now.clone();
            }
            next.add(Calendar.DATE, 1);
        } else if (ranToday && !remindAgainToday) {
            next.add(Calendar.DATE, 1);
        }
        return next;
    }

    private static void scheduleDailyReminder(Context context, Calendar when) {
        AlarmHelper.scheduleAlarmFor(context, when, DAILY_REMINDER_REQUEST_CODE, DailyReminderReceiver.class);
        LH.log("daily reminder scheduled for " + when.getTime());
    }

    /**
     * The daily reminder's job, run by DailyReminderReceiver: posts today's events and the
     * pre-warnings, records the run and schedules the next day.
     */
    static void runDailyReminder(Context context) {
        // Also covers a broadcast that arrives while reminders are off; no next day is scheduled
        // then.
        if (!isReminderActivated()) {
            return;
        }
        int posted = 0;

        // Day offset 0 gives today's events. Events whose reminders were switched off individually
        // are skipped.
        for (Event event : EventDao.getEventsForParticularDay(0, null)) {
            if (isNotificationActivatedForEvent(event)) {
                showEventNotification(context, event);
                posted++;
            }
        }
        posted += showPreWarnings(context);

        // Stored even when nothing was posted, so getNextReminderTime treats today as handled.
        SettingsManager.instance.setPref(SettingsManager.Settings.LAST_NOTIFICATION_CHECK, System.currentTimeMillis());
        if (posted > 0) {
            // Set once something is posted and never cleared here.
            SettingsManager.instance.setPref(FIRST_NOTIFICATION_FIRED, true);
        }
        LH.log("daily reminder posted " + posted + " notifications");

        // the permanent notification counts the days, so it is renewed once a day
        restartPermanentNotificationIfActivated(context);
        // Schedules tomorrow's reminder time, even if the time was changed to later today.
        startNotificationService(1, false);
    }

    private static int showPreWarnings(Context context) {
        // For example, intervals {1, 7} warn about the events of tomorrow and of the day a week
        // ahead.
        int[] intervals = SettingsManager.instance.getIArrayPref(SettingsManager.Settings.EVENT_PRE_WARNING_INTERVAL, defaultPreWarningInterval);
        // Only the first element is checked for the no-pre-warning marker.
        if (intervals == null || intervals.length == 0 || intervals[0] == SettingsManager.noPreWarnValue) {
            return 0;
        }
        boolean onlyVip = SettingsManager.instance.getBPref(SettingsManager.Settings.EVENT_PRE_WARNING_ONLY_VIP, false);

        int posted = 0;
        Set<Integer> daysDone = new HashSet<>();
        for (int days : intervals) {
            // Skips non-positive and repeated days. For example, {3, 3, 0} warns once for day 3
            // and never for today, whose events runDailyReminder already posts.
            if (days <= 0 || !daysDone.add(days)) {
                continue;
            }
            for (Event event : EventDao.getEventsForParticularDay(days, null)) {
                // With the VIP-only setting, only favourites get pre-warnings; today's
                // notifications are not filtered this way.
                if (onlyVip && !event.isFavorite()) {
                    continue;
                }
                if (!isNotificationActivatedForEvent(event)) {
                    continue;
                }
                // Uses the event's id, so it replaces any earlier notification of that event still
                // showing.
                showEventNotification(context, event);
                posted++;
            }
        }
        return posted;
    }

    /**
     * Posts the reminder of one event (today's or a pre-warning). A tap opens its detail screen;
     * "later" opens LaterButtonActivity; with one-click congratulation on, an event of today also
     * gets the congratulate action.
     */
    static void showEventNotification(Context context, Event event) {
        // EventHelper supplies the body, used as both the collapsed and the expanded text.
        String text = EventHelper.getDateInformation(context, event);

        NotificationCompat.Builder builder = createReminderBuilder(context)
                .setContentTitle(event.getName())
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(getDetailScreenIntent(context, event))
                .addAction(0, context.getString(R.string.notification_action_later), getLaterIntent(context, event));

        // Congratulating only fits the day itself, so pre-warnings never get this action.
        if (event.isDateOccurenceToday()
                && SettingsManager.instance.getBPref(SettingsManager.Settings.ONE_CLICK_NOTIFICATION_ACTIVATED, false)) {
            builder.addAction(0, context.getString(R.string.notification_action_congratulate), getOneClickCongratulationIntent(context, event));
        }

        // The event id is the notification id, so a newer notification for the same event replaces
        // this one.
        notify(context, event.getId(), builder);
    }

    private static NotificationCompat.Builder createReminderBuilder(Context context) {
        // Sound is on unless the user turned it off.
        boolean playSound = SettingsManager.instance.getBPref(SettingsManager.Settings.NOTIFICATION_PLAY_SOUND, true);
        // null: the default notification sound
        Uri customSound = playSound ? RingtoneHelper.instance.getSelectedRingtoneUri() : null;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, createReminderChannel(context, playSound, customSound))
                .setSmallIcon(R.drawable.ic_notification_new)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // below API 26 the sound is set per notification, from 26 on by the channel
        if (playSound) {
            builder.setSound(customSound != null ? customSound : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setSilent(true);
        }
        return builder;
    }

    /**
     * @return the id of the reminder channel that plays the wanted sound. A channel's sound can't
     * change once created, so each custom sound gets its own channel and older ones are removed.
     */
    private static String createReminderChannel(Context context, boolean playSound, Uri customSound) {
        // Before API 26 there are no channels, and the id is only passed to the builder.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return CHANNEL_REMINDER;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String channelId;
        NotificationChannel channel;
        if (!playSound) {
            channelId = CHANNEL_REMINDER_SILENT;
            // Low importance makes the channel silent.
            channel = new NotificationChannel(channelId, context.getString(R.string.notification_channel_reminders_silent), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
        } else if (customSound == null) {
            channelId = CHANNEL_REMINDER;
            channel = new NotificationChannel(channelId, context.getString(R.string.notification_channel_reminders), NotificationManager.IMPORTANCE_DEFAULT);
        } else {
            // Derived from the URI text, so choosing the same sound again reuses its channel.
            channelId = CHANNEL_REMINDER_SOUND_PREFIX + Integer.toHexString(customSound.toString().hashCode());
            channel = new NotificationChannel(channelId, context.getString(R.string.notification_channel_reminders_custom_sound), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(customSound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // Deletes only other custom-sound channels; the silent and default channels stay.
            for (NotificationChannel existing : notificationManager.getNotificationChannels()) {
                if (existing.getId().startsWith(CHANNEL_REMINDER_SOUND_PREFIX) && !existing.getId().equals(channelId)) {
                    notificationManager.deleteNotificationChannel(existing.getId());
                }
            }
        }
        // Called on every post. For an existing channel, the system keeps the sound it was created
        // with.
        notificationManager.createNotificationChannel(channel);
        return channelId;
    }

    private static PendingIntent getDetailScreenIntent(Context context, Event event) {
        Intent detail = new Intent(context, EventDetailActivity.class);
        detail.putExtra("eventId", event.getId());
        detail.putExtra("fromNotification", true);
        // back from the detail screen leads to the main screen
        return TaskStackBuilder.create(context)
                .addNextIntent(new Intent(context, MainActivity.class))
                .addNextIntent(detail)
                .getPendingIntent(getRequestCode(event, 0), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getLaterIntent(Context context, Event event) {
        Intent later = new Intent(context, LaterButtonActivity.class);
        later.putExtra("eventId", event.getId());
        later.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of an intent already registered under this
        // request code.
        return PendingIntent.getActivity(context, getRequestCode(event, 1), later, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent getOneClickCongratulationIntent(Context context, Event event) {
        Intent congratulate = new Intent(context, EventDetailActivity.class);
        congratulate.putExtra("eventId", event.getId());
        congratulate.putExtra("oneClickCongratulation", true);
        congratulate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, getRequestCode(event, 2), congratulate, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** one PendingIntent per event and action, so one event's intents don't replace another's */
    private static int getRequestCode(Event event, int action) {
        // Three slots per event. For example, event 5 gives 15 for detail, 16 for later and 17 for
        // congratulate.
        return event.getId() * 3 + action;
    }

    private static PendingIntent getMainScreenIntent(Context context, int requestCode) {
        Intent main = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings back an existing main screen instead of stacking another.
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The permanent and test notifications pass their fixed ids as request codes, so their
        // intents stay separate.
        return PendingIntent.getActivity(context, requestCode, main, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 33 on the system drops it without POST_NOTIFICATIONS.
        notificationManager.notify(id, builder.build());
    }

    /**
     * Stores EVENT_PERMANENT_NOTIFICATION_ACTIVATED and shows or removes the permanent notification.
     */
    public static void togglePermanentNotification(Context context, boolean activate, FirebaseAnalytics analytics) {
        // Stored first, so later calls to restartPermanentNotificationIfActivated follow the new
        // choice.
        SettingsManager.instance.setPref(SettingsManager.Settings.EVENT_PERMANENT_NOTIFICATION_ACTIVATED, activate);
        // Analytics is optional; null skips the log.
        if (analytics != null) {
            AnalyticsHelper.logSimpleEvent(analytics, activate ? AnalyticsHelper.EVENT_REMINDER_PERM_NOTIFICATION_ON : AnalyticsHelper.EVENT_REMINDER_PERM_NOTIFICATION_OFF);
        }
        if (activate) {
            showPermanentNotification(context);
        } else {
            hideNotification(context, PERMANENT_NOTIFICATION_ID);
        }
    }

    /**
     * Posts the permanent notification again (with today's next events) if the user switched it on.
     */
    public static void restartPermanentNotificationIfActivated(Context context) {
        // Called at boot and after each daily run. Does nothing while the setting is off or unset.
        if (SettingsManager.instance.getBPref(SettingsManager.Settings.EVENT_PERMANENT_NOTIFICATION_ACTIVATED, false)) {
            showPermanentNotification(context);
        }
    }

    /**
     * An ongoing notification listing the next events. Keeping a notification up keeps the app
     * from being stopped by some phones, so the reminder keeps working.
     */
    private static void showPermanentNotification(Context context) {
        // The channel is created on every post, because from API 26 a notification without a
        // channel is dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_PERMANENT, context.getString(R.string.notification_channel_permanent), NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            channel.setShowBadge(false);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Ongoing, silent and alerting only once: the user can't swipe it away, and the daily
        // re-post makes no sound.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_PERMANENT)
                .setSmallIcon(R.drawable.ic_notification_new)
                .setContentTitle(context.getString(R.string.notification_permanent_title))
                .setContentIntent(getMainScreenIntent(context, PERMANENT_NOTIFICATION_ID))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        List<Event> nextEvents = getNextEvents();
        if (nextEvents.isEmpty()) {
            builder.setContentText(context.getString(R.string.notification_permanent_no_events));
        } else {
            NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
            List<String> lines = new ArrayList<>();
            for (Event event : nextEvents) {
                String remaining = DateFormatHelper.getRemainingTimeString(context, event.getRemainingDaysTillNextDateOccurrence(), true);
                String line = context.getString(R.string.notification_permanent_event_line, event.getName(), remaining);
                lines.add(line);
                style.addLine(line);
            }
            // The collapsed view joins the lines with commas, while the expanded inbox style shows
            // one line per event.
            builder.setContentText(TextUtils.join(", ", lines));
            builder.setStyle(style);
        }

        notify(context, PERMANENT_NOTIFICATION_ID, builder);
    }

    private static List<Event> getNextEvents() {
        // ordered by next occurrence, today's first
        List<Event> all = EventListCache.instance.getAllEventList();
        // Copies at most the first three events, so later changes to the cached list don't affect
        // it. With no events, the no-events text is shown instead.
        return new ArrayList<>(all.subList(0, Math.min(PERMANENT_NOTIFICATION_EVENT_COUNT, all.size())));
    }

    /**
     * Posts a sample reminder, with the sound the settings give, so the user sees what reminders
     * look like.
     */
    public static void showTestNotification(Activity activity) {
        // The activity is only used for its application context.
        Context context = activity.getApplicationContext();
        String text = context.getString(R.string.notification_test_text);

        NotificationCompat.Builder builder = createReminderBuilder(context)
                .setContentTitle(context.getString(R.string.notification_test_title))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(getMainScreenIntent(context, TEST_NOTIFICATION_ID));
        // Posted even when notifications are blocked; the toast below then explains why nothing
        // appears.
        notify(context, TEST_NOTIFICATION_ID, builder);

        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            Toast.makeText(context, R.string.permission_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the notification with this id; an event's notification has the event id.
     */
    public static void hideNotification(Context context, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling an id that has no notification showing does nothing.
        notificationManager.cancel(id);
    }

    /**
     * The boolean pref that switches one event's reminders; unset means on.
     */
    public static String getNotificationKeyForEvent(Event event) {
        return NOTIFICATION_KEY_PREFIX + event.getId();
    }

    static boolean isNotificationActivatedForEvent(Event event) {
        // Read directly with default true, so events never toggled are reminded.
        return SettingsManager.instance.getPrefs().getBoolean(getNotificationKeyForEvent(event), true);
    }

    static boolean isReminderActivated() {
        // Default true: reminders stay on until the user switches them off.
        return SettingsManager.instance.getBPref(SettingsManager.Settings.EVENT_NOTIFIER_ACTIVATED, true);
    }

    /**
     * @return today (the day of the given calendar) at the reminder time
     */
    static Calendar getReminderTimeOfDay(Calendar day) {
        int[] hourAndMinute = getReminderHourAndMinute();
        Calendar time = (Calendar) day.clone();
        DateFormatHelper.clearAccuracy(time);
        // HOUR_OF_DAY is the 24-hour field, so "18:30" gives 18:30 on that day.
        time.set(Calendar.HOUR_OF_DAY, hourAndMinute[0]);
        time.set(Calendar.MINUTE, hourAndMinute[1]);
        return time;
    }

    private static int[] getReminderHourAndMinute() {
        String time = SettingsManager.instance.getSPref(SettingsManager.Settings.EVENT_NOTIFIER_TIME, defaultTimeString);
        try {
            // For example, "8:5" gives {8, 5}. A malformed value such as "8", with no minute part,
            // falls back to 08:00 instead of stopping the reminder.
            return parseTime(time);
        } catch (RuntimeException e) {
            LH.log("unreadable reminder time " + time);
            return parseTime(defaultTimeString);
        }
    }

    private static int[] parseTime(String time) {
        // split treats the divider as a regular expression, and ":" has no special meaning there.
        String[] parts = time.split(hourMinutesDivider);
        return new int[]{Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())};
    }

    private static boolean isSameDay(long millis, Calendar day) {
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(millis);
        // Compares year and day of year in the default time zone, so 23:59 and 00:01 of the next
        // day differ.
        return other.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                && other.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
