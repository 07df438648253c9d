/*
 * Offers to import birthdays from other installed apps, found by comparing each installed package
 * name with the mainCompetitor and upcoming fields. The matching list is built once per instance,
 * cached, and shown as a chooser of app labels. Picking an app opens an instruction dialog. Its
 * positive button starts MainCompetitorImporter or UpcomingImporter and logs an analytics event.
 */
package com.quadatra.alarm.reminderAlertv1.importExport;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;

import java.util.ArrayList;
import java.util.List;

public class OtherBirthdayAppImporter {


    /**
     * Shared instance, so the cached app list is kept across dialogs. It is created as soon as the
     * class loads.
     */
    public static OtherBirthdayAppImporter instance = new OtherBirthdayAppImporter();

    private String mainCompetitor = "";
    private String upcoming = "";
    /**
     * Null until first requested; afterwards the same list is returned, so apps installed later
     * are not picked up by this instance.
     */
    private List<ApplicationInfo> otherApps;
    private boolean loaded = false;

    /**
     * Fills the cache on the first call; later calls, such as the repeated ones in
     * showOtherAppsDialog, reuse it.
     */
    public List<ApplicationInfo> getOtherApps(Context context){
        if(otherApps == null){otherApps = loadOtherInstalledBirthdayApps(context);}
            return otherApps;
    }

    public List<ApplicationInfo> loadOtherInstalledBirthdayApps(Context context){

        List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
        // GET_META_DATA also requests each app's metadata, but only packageName is compared below.
        List<ApplicationInfo> all = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : all)
            if(packageInfo.packageName.equals(mainCompetitor) || packageInfo.packageName.equals(upcoming))
                appList.add(packageInfo);

        // Logs how many installed apps were scanned, not how many matched.
        LH.log("FOUND HOW MANY: " + all.size());
        loaded = true;
        return appList;
    }

    public void showOtherAppsDialog(final Activity activity){
        // Entries keep the list's order, so the position chosen in the callback indexes the same
        // ApplicationInfo.
        String[] entries = new String[getOtherApps(activity).size()];
        for(int i = 0; i < getOtherApps(activity).size(); i++){
            entries[i] = activity.getPackageManager().getApplicationLabel(getOtherApps(activity).get(i)).toString();
        }

        new MaterialDialog.Builder(activity)
                .title(R.string.Choose_app_to_import)
                .items(entries)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        ApplicationInfo selectedPackage = getOtherApps(activity).get(position);
                        // Only an exact match on mainCompetitor takes the first path; every other
                        // chosen package gets the upcoming instructions.
                        if(selectedPackage.packageName.equals(mainCompetitor)){
                            showInstructionForMainCompetitor(activity, selectedPackage);
                        }else{
                            showInstructionForUpcoming(activity, selectedPackage);
                        }
                    }
                }).show();
    }

    public void showInstructionForMainCompetitor(final Activity activity,ApplicationInfo applicationInfo){
        // The dialog title is the app's display label from the package manager.
        String packageName = activity.getPackageManager().getApplicationLabel(applicationInfo).toString();
        new MaterialDialog.Builder(activity)
                .title(packageName)
                .content(activity.getString(R.string.instruction_import_main_competitor))
                .positiveText(R.string.Import_now)
                .negativeText(R.string.dialog_cancel)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.dialog_transparent_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Runs only when the positive button is pressed; the negative button just
                        // closes the dialog.
                        importMainCompetitor(activity);
                    }
                }).build().show();
    }

    public void showInstructionForUpcoming(final Activity activity, final ApplicationInfo applicationInfo){
        String packageName = activity.getPackageManager().getApplicationLabel(applicationInfo).toString();
        new MaterialDialog.Builder(activity)
                .title(packageName)
                .content(activity.getString(R.string.instruction_import_main_competitor))
                .positiveText(R.string.Import_now)
                .negativeText(R.string.dialog_cancel)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.dialog_transparent_button))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        importUpcoming(activity);
                    }
                }).build().show();
    }


    /**
     * The analytics event is logged right after the background import starts, before it finishes
     * or fails.
     */
    private void importMainCompetitor(Activity activity){
        MainCompetitorImporter mci = new MainCompetitorImporter(activity);
        mci.startImport();

        AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "main_competitor_imported");
    }

    /**
     * Mirrors importMainCompetitor, using UpcomingImporter and its own analytics event name.
     */
    private void importUpcoming(Activity activity){
        UpcomingImporter upcomingImporter = new UpcomingImporter(activity);
        upcomingImporter.startImport();

        AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "upcoming_imported");
    }
}
