/*
 * Gathers fixed outbound social links, the stored personal profile link setting, avatar address
 * building, toolbar colouring and a check for an installed app. Both link openers try the native
 * app first. They fall back to a browser address when no activity can handle the app link.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quadatra.alarm.reminderAlertv1.R;

/**
 * Helper class for Facebook related links, settings and styling.
 */

public class FacebookHelper {

    public static boolean campaignRunning(){
        return false;
    }

    /**
     * Builds a Graph API picture address for the id; the id is concatenated as-is, without
     * encoding.
     */
    public static String getAvatarUrl(String facebookId){
        return "https://graph.facebook.com/"+facebookId+"/picture?type=normal";
    }

    public static boolean isPersonalLinkSet() {
        // An empty stored value means no link is set; removePersonalLink writes that same empty
        // value, so the two methods agree.
        return !getPersonalLink().equals("");
    }

    public static String getPersonalLink() {
        return SettingsManager.instance.getSPref(SettingsManager.Settings.FACEBOOK_SYNC_PERSONAL_LINK, "");
    }

    public static void removePersonalLink(){
        SettingsManager.instance.setPref(SettingsManager.Settings.FACEBOOK_SYNC_PERSONAL_LINK, "");
    }

    public static void openBirthdaysFacebookPage(Activity activity) {
        try {
            // The app-specific scheme resolves only when the app is installed; otherwise
            // ActivityNotFoundException leads to the web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/1000000000000000")));
        } catch(ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/sampledeveloper/")));
        }
    }

    public static void openBirthdaysInstagramPage(Activity activity){
        Uri uri = Uri.parse("http://instagram.com/_u/sampleapp");
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        // Pinning the package makes only the Instagram app eligible; when it is absent the start
        // throws, and a plain web intent without a package is used instead.
        likeIng.setPackage("com.instagram.android");

        try {
            activity.startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://instagram.com/sampleapp")));
        }
    }

    public static void checkIfFbImportIsOn(){
    }

    public static void colorToolAndStatusBar(Toolbar toolbar, Activity activity){

        toolbar.setBackgroundColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.fb_toolbar_color));

        // The toolbar is coloured on every version, but setStatusBarColor exists only from
        // Lollipop on, so older devices keep their status bar colour.
        if (AndroidVersionHelper.supportsLollipop()) {
            Window window = activity.getWindow();

            window.setStatusBarColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.fb_status_bar_color));
        }
    }

    public static boolean isImportNOTWorking() {
        return true;
    }

    public static boolean isMessengerInstalled(Context context){
        try {
            // Only the presence of this package is checked; NameNotFoundException means it is not
            // installed.
            context.getPackageManager().getApplicationInfo("com.facebook.orca", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
