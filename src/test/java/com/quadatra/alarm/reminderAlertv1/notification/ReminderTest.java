/*
 * Runs the reminder path end to end. Events are saved and the app schedules alarms, either while
 * MainActivity is set up or through NotificationHelper.startNotificationService. A receiver is
 * then fired by calling its onReceive with the intent held by the PendingIntent of its scheduled
 * alarm. Results are read from the shadow NotificationManager by each event's id. The later-button
 * test follows the first notification action into LaterButtonActivity, then checks and fires the
 * SingleEventReminder alarm. The last test backdates the last-check time so that MainActivity
 * reports the missed days.
 */
package com.quadatra.alarm.reminderAlertv1.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.AppTestBase;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.EventDetailActivity;
import com.quadatra.alarm.reminderAlertv1.LaterButtonActivity;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.ReminderOffActivity;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** J6: the daily reminder, pre-warnings, "later" and the reminder-off report. */
public class ReminderTest extends AppTestBase {

    @Test
    public void eventTodayIsRemindedWhenTheDailyAlarmFires() {
        Event dora = saveBirthday("Dora", inDays(0, 1990));
        // Setting up MainActivity schedules the daily alarm that fire looks up; without it,
        // alarmFor fails.
        Robolectric.buildActivity(MainActivity.class).setup();

        fire(new DailyReminderReceiver());

        assertEquals("Dora", title(dora));
        // Tapping the notification opens the detail screen for this event, through the "eventId"
        // extra.
        Intent detail = shadowOf(posted(dora).contentIntent).getSavedIntent();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(dora.getId(), detail.getIntExtra("eventId", -1));
    }

    @Test
    public void preWarningIsPostedTheChosenDaysAhead() {
        Event emil = saveBirthday("Emil", inDays(3, 1990));
        Event dora = saveBirthday("Dora", inDays(1, 1990));
        // With a pre-warning interval of 3 days, Emil (due in 3 days) is notified and Dora (due in
        // 1 day) is not.
        SettingsManager.instance.setIArrayPref(SettingsManager.Settings.EVENT_PRE_WARNING_INTERVAL, new Integer[]{3});

        fireDailyReminder();

        assertEquals("Emil", title(emil));
        assertNull(title(dora));
    }

    @Test
    public void eventSwitchedOffGetsNoReminder() {
        Event dora = saveBirthday("Dora", inDays(0, 1990));
        Event emil = saveBirthday("Emil", inDays(0, 1991));
        // The per-event key switched off silences only Dora; Emil, also due today, is still
        // notified.
        SettingsManager.instance.setPref(NotificationHelper.getNotificationKeyForEvent(dora), false);

        fireDailyReminder();

        assertNull(title(dora));
        assertEquals("Emil", title(emil));
    }

    @Test
    public void laterRemindsTheEventAgainAtTheChosenHour() {
        Event dora = saveBirthday("Dora", inDays(0, 1990));
        fireDailyReminder();
        // The first action's PendingIntent holds the intent that opens LaterButtonActivity.
        Intent later = shadowOf(posted(dora).actions[0].actionIntent).getSavedIntent();

        Robolectric.buildActivity(LaterButtonActivity.class, later).setup();
        RecyclerView hours = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // Measuring and laying out makes the list create view holders; 5000 px is tall enough to
        // include position 6.
        hours.measure(0, 0);
        hours.layout(0, 0, 1000, 5000);
        hours.findViewHolderForAdapterPosition(6).itemView.performClick(); // 8 PM

        // Choosing an hour removes the notification.
        assertNull(title(dora));
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(SingleEventReminder.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The alarm's trigger time, read in the local calendar, falls in hour 20.
        assertEquals(20, at.get(Calendar.HOUR_OF_DAY));
        // without the exact-alarm grant (Android 14's default) an exact alarm throws
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());

        // Firing the scheduled single reminder posts the notification again.
        fire(new SingleEventReminder());
        assertEquals("Dora", title(dora));
    }

    @Test
    public void daysWithoutACheckAreReportedAsReminderOffWithTheMissedBirthdays() {
        // today's reminder time is this minute, so it is not missed yet; the last check ran five
        // days ago at that time, so the four days in between are
        Calendar now = Calendar.getInstance();
        // Zeroing seconds and milliseconds puts both the reminder time and the last check exactly
        // on the minute.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // The reminder time is stored as the hour, NotificationHelper.hourMinutesDivider and the
        // minute joined together.
        SettingsManager.instance.setPref(SettingsManager.Settings.EVENT_NOTIFIER_TIME,
                now.get(Calendar.HOUR_OF_DAY) + NotificationHelper.hourMinutesDivider + now.get(Calendar.MINUTE));
        now.add(Calendar.DATE, -5);
        SettingsManager.instance.setPref(SettingsManager.Settings.LAST_NOTIFICATION_CHECK, now.getTimeInMillis());
        // Dora's birthday, two days ago, falls inside the unchecked days, while Emil's, 10 days
        // ahead, does not, which gives "1 birthday".
        saveBirthday("Dora", inDays(-2, 1990));
        saveBirthday("Emil", inDays(10, 1990));
        SettingsManager.instance.setPref(SettingsManager.Settings.TUTORIAL_SHOWN, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The report must be the first activity MainActivity starts.
        Intent off = shadowOf(main).getNextStartedActivity();
        assertEquals(ReminderOffActivity.class.getName(), off.getComponent().getClassName());
        ReminderOffActivity screen = Robolectric.buildActivity(ReminderOffActivity.class, off).setup().get();
        // The second line is the report string filled with "4 days" and "1 birthday".
        assertEquals(app.getString(R.string.This_should_not_have_happened_Reminder_were_off_fo, "4 days", "1 birthday"),
                ((TextView) screen.findViewById(R.id.tv_line2)).getText().toString());
    }

    private void fireDailyReminder() {
        // Schedules the daily alarm without building MainActivity, so fire can find it.
        NotificationHelper.startNotificationService(0, false);
        fire(new DailyReminderReceiver());
    }

    /** Runs the receiver with the intent that its scheduled alarm's PendingIntent holds. */
    private void fire(BroadcastReceiver receiver) {
        receiver.onReceive(app, shadowOf(alarmFor(receiver.getClass()).operation).getSavedIntent());
    }

    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> receiver) {
        // Returns the first scheduled alarm whose PendingIntent targets the given class. When none
        // does, fail throws, and the return null exists only for the compiler.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        fail("no alarm for " + receiver.getSimpleName());
        return null;
    }

    private String title(Event event) {
        Notification notification = posted(event);
        // Null means nothing is posted under the event's id.
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private Notification posted(Event event) {
        // Notifications are looked up by event id, so each event's reminder is posted with its own
        // id.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(event.getId());
    }
}
