/*
 * Scans installed apps for package names, labels or process names that contain a substring from a
 * risk list, and the UI treats the hits as potential blockers of reminder notifications. It also
 * helps the user exempt this app from battery optimization. The scan result is cached in the
 * singleton until invalidate is called. The one-time warning dialog only proceeds after a scan has
 * set loaded, so a scan must come first, and a preference flag keeps that dialog from appearing
 * again once shown.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.NotificationTipsActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.notification.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class ReliableNotificationHelper {
    public static ReliableNotificationHelper instance = new ReliableNotificationHelper();
    /**
     * Matched as lowercase substrings, so short entries such as "anti" or "boost" catch many
     * names; entries containing spaces can only match app labels, because package and process
     * names contain none.
     */
    public static final String[] riskPattern = {"cleaner", "security", "anti", "battery", "clean", "avira", "virus",
            "taskmanager", "com.powertools.privacy","com.cmcm", "cooler","at.topfen.ecas","com.macropinch.pearl",
            "com.samsung.android.sm","com.kms.free", "com.sophos.smsec", "com.netatmo.camera",
            "com.wsandroid.suite","lookout","com.eset.ems2.gp","mobilecare","malware","viren",
            "speed booster","boost","vpn"};

    /**
     * Checked after a risk hit; for example, com.samsung.android.securitylogagent contains
     * "security" but is not reported.
     */
    public static final String[] whiteListPattern = {"com.samsung.android.securitylogagent","com.sec.android"};

    private List<ApplicationInfo> blockingApps;
    private boolean loaded = false;

    /**
     * Scans on the first call and returns the same cached list afterwards; an empty result is
     * cached too, so a rescan happens only after invalidate.
     */
    public List<ApplicationInfo> getPotentialBlockingApps(Context context) {
        if (blockingApps == null) {
            blockingApps = loadBlockingApps(context);
        }
        return blockingApps;
    }

    private List<ApplicationInfo> loadBlockingApps(Context context) {
        List<ApplicationInfo> tempBlockingApps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        // Checks run in the order package name, label, process name, and the loop moves to the
        // next app after the first hit, so each app is added at most once.
        for (ApplicationInfo app : installedApps) {
            // check package name
            boolean isHit = checkForRiskPattern(app.packageName, tempBlockingApps, app);
            if (isHit) continue;

            // check name
            isHit = checkForRiskPattern(context.getPackageManager().getApplicationLabel(app).toString(), tempBlockingApps, app);
            if (isHit) continue;

            // check process name
            checkForRiskPattern(app.processName, tempBlockingApps, app);
        }
        // Set only once a full scan completes, which is the condition
        // checkIfShowFoundBlockingAppsDialog waits for.
        loaded = true;
        return tempBlockingApps;
    }

    public boolean foundBlockingApps(Context context) {
        return getPotentialBlockingApps(context).size() > 0;
    }

    /**
     * A null name counts as no hit, and a name matching both the risk and white lists is not
     * added.
     */
    private static boolean checkForRiskPattern(String packageName, List<ApplicationInfo> tempBlockingApps, ApplicationInfo app) {
        if (packageName == null) return false;
        // white list some apps
        if (containsRiskPattern(packageName) && !containsWhiteListPattern(packageName)) {
            tempBlockingApps.add(app);
            return true;
        }
        return false;
    }

    private static boolean containsRiskPattern(String packageName) {
        for (String pattern : riskPattern) {
            // Only the candidate is lowercased, so patterns must stay lowercase to match; for
            // example, "Battery Saver" becomes "battery saver" and hits "battery".
            if (packageName.toLowerCase().contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsWhiteListPattern(String packageName) {
        for (String pattern : whiteListPattern) {
            if (packageName.toLowerCase().contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the cache so the next getPotentialBlockingApps call rescans, and makes isLoaded false
     * until then.
     */
    public void invalidate() {
        blockingApps = null;
        loaded = false;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Never starts a scan itself. After a scan, it shows the dialog only when events exist, at
     * least one app was flagged, and the dialog was never shown before.
     */
    public void checkIfShowFoundBlockingAppsDialog(final Activity activity) {
        if(!isLoaded())
            return;

        int total = EventListCache.instance.getAllEventList().size();
        if (total > 0) {
            int size = instance.getPotentialBlockingApps(activity).size();
            if (size == 0) {
                return;
            }

            boolean foundDialogShown = SettingsManager.instance.getPrefs().getBoolean("blockingAppsDialogShown", false);
            if (foundDialogShown) {
                return;
            }
            LH.log("dialog block");
            showDialogFoundBlockingApps(activity);
        }
    }

    public static void showDialogFoundBlockingApps(final Activity activity) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_first_birthday_no_notification, false)
                .positiveText(R.string.blocking_apps_found_dialog_solve_now)
                .negativeText(R.string.blocking_apps_found_dialog_later)
                .negativeColor(ContextCompat.getColor(activity, R.color.dialog_transparent_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent intent = new Intent(activity.getApplicationContext(), NotificationTipsActivity.class);
                        activity.startActivity(intent);
                        dialog.dismiss();
                    }
                })
                .build();

        TextView tvTitle = (TextView) dialog.getCustomView().findViewById(R.id.tv_title);
        FontHelper.setFontToTextView(tvTitle, "Roboto-Medium.ttf");

        // If show throws, the exception is swallowed; the shown flag is written only after a
        // successful show, so a later call tries again.
        try {
            dialog.show();
            SettingsManager.instance.getPrefs().edit().putBoolean("blockingAppsDialogShown", true).commit();
        } catch (Exception ignore) {
        }
    }

    public static void showTestNotification(Activity activity) {
        NotificationHelper.showTestNotification(activity);
    }


    // 23+ only
    public static void askForAddingToIgnoreBatteryOptimizationFromMarshmallow(Activity activity) {
        // When the app is already exempt, the intent gets no action or data; any failure to start
        // the activity is caught and only logged.
        Intent intent = new Intent();

        if(!isIgnoringBatteryOptimization(activity)) {
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
        }

        try {
            activity.startActivity(intent);
        } catch (Exception ignore) {
            LH.log("could not find activity");
        }
    }

    public static boolean isIgnoringBatteryOptimization(Activity activity) {
        String packageName = activity.getPackageName();
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);

        return pm.isIgnoringBatteryOptimizations(packageName);
    }

    /**
     * Returns the stored value and then sets it to true, so the first call returns false and every
     * later call returns true.
     */
    public static boolean askedForIgnoringBatteryOptimization(){
        boolean ret = SettingsManager.instance.getPrefs().getBoolean("askedForIgnoringBatteryOptimization", false);
        SettingsManager.instance.getPrefs().edit().putBoolean("askedForIgnoringBatteryOptimization",true).commit();
        return ret;
    }
}
