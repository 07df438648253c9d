package com.quadatra.alarm.reminderAlertv1.contactManagement;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class FacebookImportManager {
    /**
     * Reads whether the tutorial was seen, defaulting to false when the setting was never stored,
     * and passes it to the three-argument overload.
     */
    public static MaterialDialog showImportDialog(Activity activity, NotificationRecipient notificationRecipient) {
        boolean seenTutorial = SettingsManager.instance.getBPref(SettingsManager.Settings.FACEBOOK_TUTORIAL_SEEN, false);
        return showImportDialog(activity, notificationRecipient, seenTutorial);
    }

    public static MaterialDialog showImportDialog(Activity activity, NotificationRecipient notificationRecipient, boolean seenTutorial) {
        // autoDismiss(false) keeps the dialog open after a button press, so each callback
        // dismisses it itself; an empty link can then leave the dialog showing behind the error
        // message.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_import_fb, false)
                .positiveText(R.string.dialog_sync_now)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeText(R.string.dialog_cancel)
                .negativeColor(ContextCompat.getColor(activity, R.color.dialog_transparent_button))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The link is read from FacebookHelper at click time, so a link stored
                        // while the dialog was open is used; an empty string keeps the dialog open
                        // and shows the invalid-link message.
                        if (!FacebookHelper.getPersonalLink().equals("")) {
                            dialog.dismiss();
                            processSubmittedLink(activity, notificationRecipient, FacebookHelper.getPersonalLink());
                        }
                        else {
                            LH.log("was 0 empty");
                            DialogHelper.showMessageDialog(activity, R.string.dialog_fb_error_link_invalid_title, R.string.dialog_fb_error_link_invalid_message, R.string.dialog_okay);
                        }
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();

        // The title view belongs to the custom layout, so it is looked up through getCustomView()
        // after build() and before show().
        TextView tv_title = (TextView) dialog.getCustomView().findViewById(R.id.tv_title);
        FontHelper.setFontToTextView(tv_title, "Roboto-Medium.ttf");

        // Both helpers need the built dialog's views, so they run after build(); running them
        // before show() means the dialog appears already filled from the stored settings.
        refreshLoginSection(activity, dialog);

        initializeCheckbox(activity, dialog);

        // Keeps a reference to this dialog in a static MainActivity field, replacing any earlier
        // one.
        MainActivity.fbDialog = dialog;

        dialog.show();
        return dialog;
    }

    /**
     * Material 3 variant of showFacebookNotSupportedDialog: the same layout, one button that only
     * dismisses, and nothing returned.
     */
    public static void showFacebookNotSupportedDialogM3(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setView(R.layout.dialog_fb_not_supported)
                .setPositiveButton(R.string.dialog_okay, (dialog, i) -> dialog.dismiss())
                .show();
    }

    /**
     * Unlike the import dialog, autoDismiss stays at its default, so the OK button needs no
     * callback to close the dialog.
     */
    public static MaterialDialog showFacebookNotSupportedDialog(Activity activity) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_fb_not_supported, false)
                .positiveText(R.string.dialog_okay)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent));
        MaterialDialog dialog = builder.build();

        TextView tv_title = (TextView) dialog.getCustomView().findViewById(R.id.tv_title);
        FontHelper.setFontToTextView(tv_title, "Roboto-Medium.ttf");

        dialog.show();
        return dialog;
    }

    /**
     * Sets the auto-sync checkbox from the AUTO_SYNC_FACEBOOK setting and keeps it in step with
     * premium status and the stored link.
     */
    public static void initializeCheckbox(Activity activity, MaterialDialog dialog) {
        CheckBox cb_auto_sync = (CheckBox) dialog.findViewById(R.id.checkBox_dialog);
        String checkboxText = activity.getString(R.string.dialog_sync_phone_book_pre_check);
        boolean isChecked = SettingsManager.instance.getBPref(SettingsManager.Settings.AUTO_SYNC_FACEBOOK, false);

        // Without premium the box is shown unchecked whatever is stored, and the label loses its
        // last character before the pro affix is appended; a 20-character label keeps its first 19
        // characters, and an empty label would make substring throw.
        if (!PremiumManager.isPremiumUnlocked()) {
            isChecked = false;
            checkboxText = checkboxText.substring(0, checkboxText.length() - 1);
            checkboxText += activity.getString(R.string.general_pro_affix);
        }

        cb_auto_sync.setChecked(isChecked);
        cb_auto_sync.setText(checkboxText);
        cb_auto_sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Premium is checked again on every change, not only when the dialog is built;
                // non-premium users get the box reset, the premium dialog, and the import dialog
                // hidden rather than dismissed.
                if (!PremiumManager.isPremiumUnlocked()) {
                    buttonView.setChecked(false);
                    PremiumManager.showPremiumDialogFromImportFacebookDialog(activity, MainActivity.analytics);
                    dialog.hide();
                }
                else {
                    // Auto-sync needs a stored link; without one the box is unchecked again and
                    // the setting is left unchanged.
                    if (!FacebookHelper.isPersonalLinkSet()) {
                        DialogHelper.showMessageDialog(activity, R.string.dialog_fb_error_link_invalid_title, R.string.dialog_fb_error_link_invalid_message, R.string.dialog_okay);
                        cb_auto_sync.setChecked(false);
                    }
                    else {
                        // The setting is saved before the syncer is toggled, and both receive the
                        // new checked state.
                        SettingsManager.instance.setPref(SettingsManager.Settings.AUTO_SYNC_FACEBOOK, isChecked);
                        AutoSyncerFacebook.toggle(isChecked);
                    }
                }
            }
        });
    }

    /**
     * Shows either the connect button or the connected account name with a logout link, depending
     * on whether a personal link is stored; it can be called again to redraw the section.
     */
    public static void refreshLoginSection(final Activity activity, final MaterialDialog dialog) {
        Button button_login = (Button) dialog.getCustomView().findViewById(R.id.btn_login_fb);
        TextView tv_connected_account = (TextView) dialog.getCustomView().findViewById(R.id.tv_connected_fb_account);
        TextView tv_logout = (TextView) dialog.getCustomView().findViewById(R.id.tv_logout);

        // An empty or missing FACEBOOK_SYNC_PERSONAL_LINK (default "") counts as not connected.
        if (SettingsManager.instance.getSPref(SettingsManager.Settings.FACEBOOK_SYNC_PERSONAL_LINK, "").equals("")) {
            button_login.setText(R.string.btn_login_fb_not_connected);
            button_login.setVisibility(View.VISIBLE);
            tv_connected_account.setText(R.string.dialog_fb_not_connected);
            tv_logout.setVisibility(View.GONE);
        }
        else {
            button_login.setText(R.string.btn_login_fb_already_connected);
            button_login.setVisibility(View.GONE);
    
            tv_logout.setVisibility(View.VISIBLE);
            String accountName = SettingsManager.instance.getSPref(SettingsManager.Settings.FACEBOOK_SYNC_ACCOUNT_NAME, "");
            // The account name fills the format placeholder of dialog_fb_already_connected; a
            // missing name gives an empty string.
            tv_connected_account.setText(String.format(activity.getString(R.string.dialog_fb_already_connected), accountName));
        }

        button_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Logging out clears the link and reruns this method on the same dialog, which switches
        // the section to the not-connected state and sets fresh click listeners.
        tv_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FacebookHelper.removePersonalLink();
                FacebookImportManager.refreshLoginSection(activity, dialog);
            }
        });
    }

    /**
     * With seenTutorial true the positive button reads "sync now" and the tutorial flag is stored
     * as seen; otherwise it reads "continue" and nothing is stored.
     */
    private static void prepareForPage(MaterialDialog dialog, boolean seenTutorial) {
        if (seenTutorial) {
            dialog.setActionButton(DialogAction.POSITIVE, R.string.dialog_sync_now);
            SettingsManager.instance.setPref(SettingsManager.Settings.FACEBOOK_TUTORIAL_SEEN, true);
        }
        else {
            dialog.setActionButton(DialogAction.POSITIVE, R.string.dialog_continue);
        }
    }

    private static void processSubmittedLink(Activity activity, NotificationRecipient notificationRecipient, String link) {
        if (!linkValid(link)) {
            showLinkInvalid(activity);
            return;
        }

        startImport(activity, notificationRecipient, link);
    }

    /**
     * Rejects only the empty string; any other text, whitespace included, counts as valid.
     */
    private static boolean linkValid(String link) {
        return !link.isEmpty();
    }

    private static String normalizeLink(String link) {
        if (link.startsWith("webcal://")) { link = "https://" + link.substring(9); }
        return link;
    }

    private static void showLinkInvalid(Activity activity) {
        DialogHelper.showMessageDialog(activity, R.string.dialog_fb_error_link_invalid_title, R.string.dialog_fb_error_link_invalid_message, R.string.dialog_okay);
    }

    /**
     * Returns false without importing when the link is empty or, if an activity is given, no
     * network is available; a null activity skips the network check, and true means
     * FacebookImporter.startImport was called.
     */
    public static boolean startImport(Activity activity, NotificationRecipient notificationRecipient, String link) {
        if (!linkValid(link)) {
            return false;
        }

        link = normalizeLink(link);

        if (activity != null && !Helper.isNetworkAvailableIfNotShowDialog(activity, true, activity)) {
            return false;
        }

        FacebookImporter facebookImporter = new FacebookImporter(activity, notificationRecipient, link);
        facebookImporter.startImport();

        return true;
    }
}
