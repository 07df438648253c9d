/*
 * Shown when reminders have been off: it says how many days they were off and how many birthdays
 * were missed, both read from static counters in ReminderServiceHelper. It logs analytics events
 * when the screen appears, when the up arrow is used and when fix is pressed. "Fix" closes it and
 * opens NotificationTipsActivity; "never show again" saves a preference flag and closes it.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.ColorHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.notification.ReminderServiceHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ReminderOffActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView line2TextView;
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_off);
        initializeViews();
        initializeToolbar();
        adjustText();
        analytics = FirebaseAnalytics.getInstance(this);
        AnalyticsHelper.logSimpleEvent(analytics, "reminder_off_screen_shown");
    }

    private void initializeViews() {
        findViewById(R.id.btn_fix).setOnClickListener(this);
        findViewById(R.id.btn_never_show_again).setOnClickListener(this);
        line2TextView = findViewById(R.id.tv_line2);
        // Each argument is a count, a space and the plural word chosen by that same count, so 3
        // days and 1 missed birthday give "3" plus the plural form and "1" plus the singular form.
        Object[] args = new Object[]{
                ReminderServiceHelper.daysWhereReminderWasOff + " " + getResources().getQuantityString(R.plurals.day, ReminderServiceHelper.daysWhereReminderWasOff),
                ReminderServiceHelper.missedBirthdaysWhileReminderWasOff + " " + getResources().getQuantityString(R.plurals.word_birthday, ReminderServiceHelper.missedBirthdaysWhileReminderWasOff)
        };
        // The format string must take these two values in this order, days first.
        String text = String.format(getResources().getString(R.string.This_should_not_have_happened_Reminder_were_off_fo), args);
        line2TextView.setText(text);
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // An empty title leaves only the up arrow on the colored toolbar.
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ColorHelper.colorActivityAndStatuBar(this, toolbar, ContextCompat.getColor(getApplicationContext(), R.color.reminder_off_background));
    }

    private void adjustText() {
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_line1), "Roboto-Medium.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_line2), "Roboto-Regular.ttf");
        FontHelper.setFontToButton((Button) findViewById(R.id.btn_never_show_again), "Roboto-Medium.ttf");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Only the up arrow logs this event; onBackPressed closes without logging.
            AnalyticsHelper.logSimpleEvent(analytics, "reminder_off_back_pressed");
            endActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_fix:
                AnalyticsHelper.logSimpleEvent(analytics, "reminder_off_fix_pressed");
                // Both calls come from one click, so this screen closes and the tips screen opens.
                endActivity();
                Intent intent = new Intent(getApplicationContext(), NotificationTipsActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_never_show_again:
                // commit writes the flag synchronously before the screen closes; the key must
                // match wherever the flag is read.
                SettingsManager.instance.getPrefs().edit().putBoolean("never_show_again_reminder_off", true).commit();
                endActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        endActivity();
    }

    private void endActivity() {
        Helper.finishActivity(this);
    }
}
