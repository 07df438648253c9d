/*
 * Shows the app's settings as a screen of its own. onCreate either forwards to
 * NotificationSettingsActivity and finishes, or it inflates the layout, sets up the toolbar and
 * puts a SettingsFragment into settings_content. Permission results come back through the
 * inherited permissionsGranted hook, which turns on phone-book suggestions and replaces the
 * fragment so it reads the new preference.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadatra.alarm.reminderAlertv1.fragments.SettingsFragment;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity;

/**
 * The settings from the navigation drawer: the same SettingsFragment as the Settings tab, under
 * its own toolbar. Started with the boolean extra "showOnlyNotificationSettings" it opens the
 * notification settings instead and closes.
 */
public class SettingsActivity extends PermissionManagementActivity {

    /**
     * Reassigned on every onCreate, even the forwarding one, so it holds the instance from the
     * latest creation.
     */
    public static FirebaseAnalytics analytics;

    /**
     * Asked by SettingsFragment before it turns on the phone book suggestions.
     */
    private static final int REQUEST_CODE_SUGGESTIONS = 102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        // Checked before setContentView so nothing is inflated for a screen that closes at once;
        // the return keeps the toolbar and fragment code from running on a finishing activity.
        if (getIntent().getBooleanExtra("showOnlyNotificationSettings", false)) {
            startActivity(new Intent(this, NotificationSettingsActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_settings);
        initializeToolbar();

        // A recreated screen gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            showSettings();
        }
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.toolbar_title_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
    }

    /**
     * The fragment keeps no state of its own (it reads the preferences), so a permission result
     * arriving while the screen's state is saved may still redraw it.
     */
    private void showSettings() {
        // Uses replace rather than add, so a second call from permissionsGranted swaps the
        // fragment instead of stacking another one on top.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_content, new SettingsFragment())
                .commitAllowingStateLoss();
    }

    /**
     * With the contacts permission granted the suggestions are switched on, and the list is
     * shown again so its switch says so.
     */
    @Override
    protected void permissionsGranted(int requestCode) {
        // Other request codes are ignored, so permissions asked for elsewhere leave this setting
        // alone.
        if (requestCode == REQUEST_CODE_SUGGESTIONS) {
            SettingsManager.instance.setPref(SettingsManager.Settings.SUGGEST_FROM_PHONE_BOOK, true);
            showSettings();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow just finishes, going back to whatever started this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
