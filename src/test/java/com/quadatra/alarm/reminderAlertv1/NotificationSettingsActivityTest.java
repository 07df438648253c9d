/*
 * Exercises the notification settings screen and the tips screen under Robolectric, judging each
 * action by its effect on the shadowed AlarmManager and NotificationManager rather than by stored
 * preferences. Settings are changed by clicking rows and dialog buttons as a user would. The daily
 * reminder is checked through the next scheduled alarm, and in one test by running
 * DailyReminderReceiver by hand with that alarm's saved intent. alarmManager and notifications
 * wrap the system services in their shadows, and waitFor covers the app scan, which finishes
 * asynchronously.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.notification.DailyReminderReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** J7: the notification settings screen; J8: the notification tips screen. */
public class NotificationSettingsActivityTest extends AppTestBase {

    @Test
    public void changingTheTimeReschedulesTheDailyReminder() {
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();

        screen.findViewById(R.id.prefs_event_notifier_time_item).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is a dialog fragment found by the tag it is added under; it exists only after
        // the click and the idle.
        MaterialTimePicker picker = (MaterialTimePicker) screen.getSupportFragmentManager().findFragmentByTag("TIMEPICKER_TAG");
        picker.setHour(21);
        picker.setMinute(37);
        // The OK button in the picker's dialog confirms the hour and minute set above.
        picker.requireDialog().findViewById(R.id.material_timepicker_ok_button).performClick();

        // The trigger time is read in the default time zone, and only hour and minute are
        // compared, not the day the alarm falls on.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmManager().getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(37, at.get(Calendar.MINUTE));
    }

    @Test
    public void preWarningsCanBeSwitchedOff() {
        // Going by inDays, the birthday is one day ahead, the case the first interval would warn
        // about.
        Event emil = saveBirthday("Emil", inDays(1, 1990));
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();

        screen.findViewById(R.id.pref_event_pre_warning_interval_item).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // The intervals form a list inside the dialog; the click goes through a row view from its
        // adapter, as a tap would.
        ListView intervals = chooser.getListView();
        intervals.performItemClick(intervals.getAdapter().getView(0, null, intervals), 0, 0); // "1 day before" off
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(screen.getString(R.string.pref_event_pre_warning_interval_off),
                ((TextView) screen.findViewById(R.id.pref_event_pre_warning_interval_value)).getText().toString());
        // The receiver runs by hand with the intent the pending alarm would deliver, so the test
        // need not wait for the alarm time.
        new DailyReminderReceiver().onReceive(app, shadowOf(alarmManager().getNextScheduledAlarm().operation).getSavedIntent());
        // Notifications are looked up under the event's id; none exists for it once pre-warnings
        // are off.
        assertNull(notifications().getNotification(emil.getId()));
    }

    @Test
    public void firstTapSwitchesOneClickAndPermanentNotificationOn() {
        NotificationSettingsActivity screen = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        MaterialSwitch oneClick = screen.findViewById(R.id.pref_one_click_congratulation_checkbox);
        MaterialSwitch permanent = screen.findViewById(R.id.prefs_event_permanent_notification_activated_checkbox);
        // Both options start switched off.
        assertFalse(oneClick.isChecked() || permanent.isChecked());

        // The rows are clicked, not the switches; the switches' new state shows that a row click
        // toggles them.
        screen.findViewById(R.id.prefs_one_tap_congratulation).performClick();
        screen.findViewById(R.id.prefs_event_permanent_notification_activated).performClick();

        assertTrue(oneClick.isChecked() && permanent.isChecked());
        // Switching the permanent notification on posts it at once, and it is the only
        // notification.
        assertEquals(1, notifications().size());
    }

    @Test
    public void tipsScreenPostsThePermanentNotificationWithTheNextEvents() {
        saveBirthday("Dora", inDays(2, 1990));
        NotificationTipsActivity tips = Robolectric.buildActivity(NotificationTipsActivity.class).setup().get();

        // This tip's button posts the permanent notification directly.
        tips.findViewById(R.id.btn_tip4).performClick();

        Notification permanent = notifications().getAllNotifications().get(0);
        // FLAG_ONGOING_EVENT marks a notification that the user cannot swipe away.
        assertTrue((permanent.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The text lists the upcoming event saved above.
        assertTrue(permanent.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Dora"));
    }

    @Test
    public void tipsScanListsACleanerAppUntilItIsUninstalled() {
        PackageInfo cleaner = new PackageInfo();
        cleaner.packageName = "com.example.cleaner";
        cleaner.applicationInfo = new ApplicationInfo();
        cleaner.applicationInfo.packageName = cleaner.packageName;
        // A fake package installed in the shadowed package manager gives the scan something to
        // find.
        shadowOf(app.getPackageManager()).installPackage(cleaner);
        NotificationTipsActivity tips = Robolectric.buildActivity(NotificationTipsActivity.class).setup().get();
        LinearLayout found = tips.findViewById(R.id.layout_found_apps);

        tips.findViewById(R.id.btn_tip_scan_phone).performClick();
        // The scan fills the layout asynchronously, hence the wait for one entry.
        waitFor(() -> found.getChildCount() == 1);
        shadowOf(app.getPackageManager()).removePackage(cleaner.packageName);
        tips.findViewById(R.id.btn_tip_scan_phone).performClick();
        // The second scan rebuilds the list instead of adding to it, so the removed package's
        // entry disappears.
        waitFor(() -> found.getChildCount() == 0);
    }

    private org.robolectric.shadows.ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
