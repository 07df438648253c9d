/*
 * Offers tips for making reminder notifications arrive reliably. On open it asks to be exempted
 * from battery optimization where the API level supports it and checks the notification
 * permission. One click handler sends each tip button to its action, such as opening this app's
 * system settings, turning on the permanent notification or writing a feedback mail. The scan
 * button lists installed apps that ReliableNotificationHelper reports as possibly blocking, each
 * row with open and uninstall actions. The scan fills the helper's shared list on a worker thread
 * and reads it back on the UI thread.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.helper.AndroidVersionHelper;
import com.quadatra.alarm.reminderAlertv1.helper.ColorHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.MailHelper;
import com.quadatra.alarm.reminderAlertv1.helper.ReliableNotificationHelper;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;
import com.quadatra.alarm.reminderAlertv1.notification.NotificationHelper;
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class NotificationTipsActivity extends PermissionManagementActivity implements View.OnClickListener {

    /**
     * Holds one inflated row per found app; each scan empties and refills it.
     */
    private LinearLayout blockingAppsLayout;
    /**
     * Set in onCreate and passed to NotificationHelper when the permanent notification is turned
     * on.
     */
    private FirebaseAnalytics analytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_tips);
        initializeViews();
        initializeToolbar();
        adjustText();

        analytics = FirebaseAnalytics.getInstance(this);
        // Asks only when both hold: the device is Marshmallow or newer and the app is not already
        // exempt.
        if (AndroidVersionHelper.supportsMarshmallow() && ! ReliableNotificationHelper.isIgnoringBatteryOptimization(this)) {
            ReliableNotificationHelper.askForAddingToIgnoreBatteryOptimizationFromMarshmallow(this);
        }
        // Inherited from PermissionManagementActivity; its result arrives through
        // permissionsGranted.
        checkIfShouldRequestNotificationPermission();
    }

    private void initializeViews() {
        blockingAppsLayout = findViewById(R.id.layout_found_apps);

        // Every button shares this activity as its listener and onClick tells them apart by view
        // ID, so a new button needs a line here and a case there.
        findViewById(R.id.btn_tip2).setOnClickListener(this);
        findViewById(R.id.btn_tip3).setOnClickListener(this);
        findViewById(R.id.btn_tip_scan_phone).setOnClickListener(this);
        findViewById(R.id.btn_tip4).setOnClickListener(this);
        findViewById(R.id.btn_tip5).setOnClickListener(this);
        findViewById(R.id.btn_support).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);
        findViewById(R.id.btn_allow_background).setOnClickListener(this);
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.notification_tips_toolbar_title);
        this.setSupportActionBar(toolbar);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ColorHelper.colorActivityAndStatuBar(this, toolbar, ContextCompat.getColor(getApplicationContext(), R.color.toolbar_green));
    }

    /**
     * Headlines and their number labels get the medium font; intro and descriptions get the
     * regular one.
     */
    private void adjustText() {
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_headline), "Roboto-Medium.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_intro), "Roboto-Regular.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_headline_1), "Roboto-Regular.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_tip1_description), "Roboto-Regular.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_tip2_description), "Roboto-Regular.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_headline_2), "Roboto-Regular.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_headline_3), "Roboto-Regular.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_headline_1_number), "Roboto-Medium.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_headline_2_number), "Roboto-Medium.ttf");
        FontHelper.setFontToTextView((TextView) findViewById(R.id.tv_headline_3_number), "Roboto-Medium.ttf");
    }

    /**
     * The scan runs on a background thread, and views are only touched on the UI thread. Each scan
     * looks at the installed apps again; when nothing is found, the list is emptied.
     */
    private void findBlockingApps() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ReliableNotificationHelper.instance.invalidate();
                // loads the list here, off the UI thread
                ReliableNotificationHelper.instance.getPotentialBlockingApps(getApplicationContext());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Old rows are removed before new ones are added, so repeated scans don't
                        // stack duplicates, and an empty result leaves the container empty.
                        blockingAppsLayout.removeAllViews();
                        for (ApplicationInfo app : ReliableNotificationHelper.instance.getPotentialBlockingApps(getApplicationContext())) {
                            blockingAppsLayout.addView(getRowForApp(app));
                        }

                    }
                });
            }
        }).start();
    }

    private View getRowForApp(final ApplicationInfo app) {
        // Inflated with no parent and not attached; the caller attaches it with addView.
        View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.notification_tips_found_app_item, null, false);
        ImageView iconImageView = view.findViewById(R.id.iv_app_icon);
        TextView titleTextView = view.findViewById(R.id.tv_title);
        titleTextView.setText(getPackageManager().getApplicationLabel(app));
        iconImageView.setBackground(getPackageManager().getApplicationIcon(app));
        FontHelper.setFontToTextView(titleTextView, "Roboto-Regular.ttf");
        // The open button and the whole row both open the app; only the uninstall button goes to
        // its details page.
        addOnClickListenerTo(view, app);
        return view;
    }

    private void addOnClickListenerTo(View view, final ApplicationInfo app) {
        view.findViewById(R.id.btn_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processOpenFoundAppClick(app);
            }
        });
        view.findViewById(R.id.layout_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processOpenFoundAppClick(app);
            }
        });
        view.findViewById(R.id.btn_uninstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUninstallScreenOfFoundApp(app);
            }
        });
    }

    private void processOpenFoundAppClick(final ApplicationInfo app) {
        // For a package whose name contains this prefix a hint dialog comes first and the app
        // opens only when it is dismissed; every other package opens at once.
        if (app.packageName.contains("com.samsung.android.sm")) {
            DialogHelper.showMessageDialog(NotificationTipsActivity.this, -1, R.string.notification_tips_tip_1_smartmanager, R.string.dialog_okay).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    openFoundApp(app);
                }
            });
        } else {
            openFoundApp(app);
        }
    }

    private void openFoundApp(final ApplicationInfo app) {
        try {
            // Any exception, for example from a package with no launch intent, ends in a toast
            // instead of a crash.
            startActivity(getPackageManager().getLaunchIntentForPackage(app.packageName));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.notification_tips_app_not_openable), Toast.LENGTH_LONG).show();
        }
    }

    private void openUninstallScreenOfFoundApp(final ApplicationInfo app) {
        try {
            // Opens the system details page of the found app, where the user can uninstall or
            // restrict it; openAppsSystemSettings opens the same kind of page for this app.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + app.packageName));
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), getString(R.string.notification_tips_app_not_openable), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow ends the screen the same way as back.
        if (item.getItemId() == android.R.id.home) {
            endActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_tip2:
                checkForKnownCase();
                break;
            // Tip 3 and tip 5 both open this app's system details page.
            case R.id.btn_tip3:
                openAppsSystemSettings();
                break;
            case R.id.btn_tip_scan_phone:
                findBlockingApps();
                break;
            case R.id.btn_tip4:
                activatePermanentNotification();
                break;
            case R.id.btn_tip5:
                openAppsSystemSettings();
                break;
            case R.id.btn_support:
                MailHelper.createFeedbackMail(this, "Send us as many details as possible.", ", S");
                break;
            case R.id.btn_done:
                showDoneDialog();
                break;
            case R.id.btn_allow_background:
                DialogHelper.showDisableHibernationDialog(this);
                break;
            default:
                break;
        }
    }

    private void activatePermanentNotification() {
        // true turns the permanent notification on; no other state on this screen changes.
        NotificationHelper.togglePermanentNotification(getApplicationContext(), true, analytics);
        Toast.makeText(getApplicationContext(), R.string.notification_tips_tip_4_toast, Toast.LENGTH_LONG).show();
    }

    private void openAppsSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void showDoneDialog() {
        // Content is HTML from a string resource, converted by Helper.fromHtml.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(R.string.notification_tips_done_dialog_title)
                .content(Helper.fromHtml(getString(R.string.notification_tips_done_dialog_message)))
                .positiveText(R.string.dialog_okay)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                        // Only the positive button closes the screen, and it calls finish directly
                        // rather than Helper.finishActivity.
                        finish();
                    }
                });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        endActivity();
    }

    private void endActivity() {
        Helper.finishActivity(this);
    }

    /**
     * On every API level this opens the device's general settings screen, with request code 0.
     */
    private void openBatteryModeSettings() {
        if (AndroidVersionHelper.supportsMarshmallow()) {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        } else {
            startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
        }
    }

    private void checkForKnownCase() {
        // The manufacturer is only logged; the settings screen opens when the hint dialog is
        // dismissed in any way.
        LH.log(Build.MANUFACTURER);
        DialogHelper.showMessageDialog(this, -1, R.string.not_tips_energy_mode_hint, R.string.dialog_okay).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                openBatteryModeSettings();
            }
        });
    }

    /**
     * Required by PermissionManagementActivity; nothing happens after a grant.
     */
    @Override
    protected void permissionsGranted(int requestCode) {

    }
}
