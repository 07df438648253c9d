/*
 * Answers platform-version questions with a constant true, so every guarded branch in callers runs
 * unconditionally. Two window helpers rely on that: one sets a view's elevation and one colors the
 * activity's status bar.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class AndroidVersionHelper {

    /**
     * Returns true whatever the device version, keeping the method available to existing callers.
     */
    public static boolean supportsKitkat(){
        return true;
    }

    public static boolean supportsLollipop(){
        return true;
    }

    public static boolean supportsMarshmallow(){
        return true;
    }

    public static boolean supportsNougat(){
        return true;
    }

    public static void setStatusBarTranslucent(boolean makeTranslucent, Activity activity) {
        AndroidVersionHelper.supportsLollipop();
    }

    public static void setElevation(View view, float elevation) {
        if(AndroidVersionHelper.supportsLollipop()){
            view.setElevation(elevation);
        }
    }

    /**
     * The status bar color only shows when the window draws system bar backgrounds and is not
     * translucent, so both flag changes must come before setStatusBarColor.
     */
    public static void colorStatusBar(Activity activity, int color) {
        if(AndroidVersionHelper.supportsLollipop()){
            Window window = activity.getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(color);
        }
    }
}
