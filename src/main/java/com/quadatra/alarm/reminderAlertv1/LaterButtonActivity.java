/*
 * Opened from a reminder's "later" action: it logs an analytics event, lists reminder times and,
 * once one is picked, schedules a broadcast to SingleEventReminder for the same event at that
 * hour, shows a toast and removes the notification. The eventId extra ties these steps together.
 * It is the PendingIntent request code, the extra passed on to the reminder and the notification
 * ID that is cancelled. If the extra is missing the screen closes at once.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.helper.AlarmHelper;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.notification.SingleEventReminder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class LaterButtonActivity extends Activity {

    /**
     * Static, so every instance shares it and the last onCreate sets it.
     */
    public static FirebaseAnalytics analytics;
    int eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_later_button);
        LH.log("later button clicked");
        analytics = FirebaseAnalytics.getInstance(this);
        AnalyticsHelper.logSimpleEvent(analytics, "notification_later");
        // -1 is the default for an absent extra, so it means no event and the screen closes before
        // any dialog is built.
        if (-1 == (eventId = getIntent().getIntExtra("eventId", -1))) {
            finish();
            return;
        }
        new MaterialDialog.Builder(this)
                .title(R.string.notification_button_later_selection_title)
                .items(R.array.laterButtonReminderTimes)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Intent notificationIntent = new Intent(getApplicationContext(), SingleEventReminder.class);
                        Bundle b = new Bundle();
                        b.putInt("eventId", eventId);
                        notificationIntent.putExtras(b);
                        // Using eventId as the request code keeps the PendingIntents of different
                        // events apart.
                        PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), eventId, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
                        // `which` indexes both the label array and the hour-value array, so the
                        // two must keep the same order and length; picking the third label takes
                        // the third value.
                        int newHour = getResources().getIntArray(R.array.laterButtonReminderTimesValues)[which];
                        // The date stays today's and, after clearAccuracy, only HOUR_OF_DAY is
                        // replaced by the chosen value, so a value of 18 gives today at 18
                        // o'clock.
                        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
                        DateFormatHelper.clearAccuracy(calendar);
                        calendar.set(Calendar.HOUR_OF_DAY, newHour);
                        AlarmHelper.scheduleAlarmFor(getApplicationContext(), calendar, pending);
                        String timeConfig = String.format(getString(R.string.notification_button_later_pressed_toast), getResources().getStringArray(R.array.laterButtonReminderTimes)[which]);
                        Toast.makeText(getApplicationContext(), timeConfig, Toast.LENGTH_LONG).show();

                        // hide notification
                        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                        // Cancels by eventId, which is used here as the notification ID.
                        notificationManager.cancel(eventId);
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }
}
