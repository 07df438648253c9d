/*
 * Shows a dialog about the app's new owner and records whether the user accepted it or asked for
 * more information. Either button stores the "newOwnerDialogShown" preference and logs an
 * analytics event. The negative button also opens NewOwnerPart1Activity, which leads to
 * NewOwnerPart2Activity. A separate event is logged each time the dialog is shown.
 */
package com.quadatra.alarm.reminderAlertv1.newOwner;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

public class NewOwnerDialog {

    public static void show(Activity activity) {
        MaterialDialog materialDialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_new_owner, false)
                .negativeText(R.string.new_owner_dialog_btn_object)
                .positiveText(R.string.new_owner_dialog_btn_accept)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .onPositive((dialog, which) -> {
                    // Both buttons set the same flag, so either choice marks the dialog as shown.
                    // commit writes synchronously before the dialog closes.
                    SettingsManager.instance.getPrefs().edit().putBoolean("newOwnerDialogShown", true).commit();
                    AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_dialog_continue");
                    dialog.dismiss();
                })
                .onNegative((dialog, which) -> {
                    SettingsManager.instance.getPrefs().edit().putBoolean("newOwnerDialogShown", true).commit();
                    AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_dialog_more_information");
                    dialog.dismiss();
                    // The negative button continues to the information screens instead of simply
                    // closing.
                    openNewOwnerPart1(activity);
                })
                .build();

        // Runs after build, because the custom view has to exist before its headline can be found
        // and given the font.
        customFontForHeadline(materialDialog);
        AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "no_dialog_shown");
        materialDialog.show();
    }

    private static void openNewOwnerPart1(Activity activity) {
        activity.startActivity(new Intent(activity.getApplicationContext(), NewOwnerPart1Activity.class));
    }

    private static void customFontForHeadline(MaterialDialog materialDialog) {
        // Depends on the dialog_new_owner layout containing a TextView with id tv_title.
        TextView tvTitle = materialDialog.getCustomView().findViewById(R.id.tv_title);
        FontHelper.setFontToTextView(tvTitle, "Roboto-Medium.ttf");
    }
}
