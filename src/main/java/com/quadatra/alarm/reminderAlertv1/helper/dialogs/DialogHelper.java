/*
 * Builds and shows the app's dialogs: loaders, plain messages, help and legal menus, notification
 * troubleshooting, sharing, translation requests, analytics consent and the daily upsell popup.
 * Each public static method builds one dialog with either the Material Dialogs builder or the
 * Material Components AlertDialog builder, wires button and list callbacks to other helpers or
 * activity launches, and shows it at once. Most methods return nothing; the loader and message
 * methods return the dialog so the caller can dismiss it. State is kept in the static dialog field
 * used by the phone book pre-sync dialog, and in shared preferences for the once-a-day popup gate
 * and the hibernation prompt.
 */
package com.quadatra.alarm.reminderAlertv1.helper.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.IntentCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.EventDetailActivity;
import com.quadatra.alarm.reminderAlertv1.InAppBrowserActivity;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.NotificationTipsActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.ShareBirthdaysWithFriendsActivity;
import com.quadatra.alarm.reminderAlertv1.TutorialActivity;
import com.quadatra.alarm.reminderAlertv1.contactManagement.AutoSyncerPhoneBook;
import com.quadatra.alarm.reminderAlertv1.contactManagement.FacebookImportManager;
import com.quadatra.alarm.reminderAlertv1.contactManagement.PhoneBook;
import com.quadatra.alarm.reminderAlertv1.fragments.EventListFragment;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.CountryHelper;
import com.quadatra.alarm.reminderAlertv1.helper.EventHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.MailHelper;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.ReliableNotificationHelper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.internet.RedeemVoucherManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Stateless helper apart from its static fields, so every method must be called with a live
 * activity or context whose window can host a dialog.
 */
public class DialogHelper {

    /**
     * Holds the most recent phone book pre-sync dialog so its checkbox callback can hide it when
     * the user is sent to the premium dialog instead.
     */
    private static MaterialDialog dialog;
    private static Integer[] selectedFeatures;
    private static boolean fbSharingSuccessfull;
    private static CharSequence currentFeedbackInput;

    /**
     * Shortest overload: a loader with no cancel button and no abort callback, both passed on down
     * the chain as false and null.
     */
    public static MaterialDialog showLoader(String title, Context context) {
        return showLoader(title, context, false);
    }

    /**
     * Material Components loader that cannot be dismissed by back press or outside touch, so the
     * caller must keep the returned dialog and dismiss it when the work ends.
     */
    public static AlertDialog showLoaderMaterial3(String title, Context context) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setView(R.layout.dialog_loader);
        return builder.show();
    }

    /**
     * Delegates with a null abort callback, so only the cancelable flag decides whether a button
     * is added.
     */
    public static MaterialDialog showLoader(String title, Context context, boolean cancelable) {
        return showLoader(title, context, cancelable, null);
    }

    /**
     * Each loader overload ends here, and the dialog is shown before it is returned.
     */
    public static MaterialDialog showLoader(String title, Context context, boolean cancelable, MaterialDialog.SingleButtonCallback onCancelCallback) {
        // The progress call asks for an indeterminate spinner. With both cancel flags off, only a
        // button added below can close the dialog, apart from the caller dismissing it.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(title)
                .content(R.string.please_wait)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .cancelable(false);
        // An abort button appears only when a callback is supplied; the callback gets the dialog
        // and the pressed action and decides what to stop.
        if(onCancelCallback != null){
            builder.negativeText(R.string.btn_abort);
            builder.onNegative(onCancelCallback);
        }
        // Here cancelable only adds a positive cancel button with no handler of its own; pressing
        // it closes the dialog through the library's default button behaviour, and back press
        // still does nothing.
        if (cancelable) builder.positiveText(R.string.dialog_cancel);

        return builder.show();
    }

    /**
     * Takes string resource ids, not strings; passing -1 as title shows a dialog with content and
     * one button but no title.
     */
    public static MaterialDialog showMessageDialog(Context context,
                                                   int title,
                                                   int content,
                                                   int positiveText) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(context);
        dialogBuilder.content(content);
        dialogBuilder.positiveText(positiveText);
        if (title != -1) {
            dialogBuilder.title(title);
        }
        return dialogBuilder.show();
    }

    /**
     * Asks the user whether to import phone book birthdays and anniversaries now, with a checkbox
     * that turns on automatic syncing as a premium feature.
     */
    public static void showSyncPhoneBookPreDialog(final Activity activity, final EventListFragment eventListFragment) {
        String checkboxText = activity.getString(R.string.dialog_sync_phone_book_pre_check);
        // Defaults to false when auto sync was never set, so a new user sees an unchecked box.
        boolean autoSyncEnabled = SettingsManager.instance.getBPref(SettingsManager.Settings.AUTO_SYNC_PHONE_BOOK, false);
        if (!PremiumManager.isPremiumUnlocked()) {
            // For non-premium users the last character of the checkbox text is dropped and the pro
            // affix appended, and the box always starts unchecked whatever the stored setting
            // says.
            checkboxText = checkboxText.substring(0, checkboxText.length() - 1) + activity.getString(R.string.general_pro_affix);
            autoSyncEnabled = false;
        }
        // The lambda reads the static field rather than a local, because the dialog object does
        // not exist yet when the lambda is created; the field is assigned when show() returns,
        // before the user can touch the checkbox.
        dialog = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_sync_phone_book_pre_title)
                .content(R.string.dialog_sync_phone_book_pre_message)
                .checkBoxPrompt(checkboxText, autoSyncEnabled,
                        (buttonView, isChecked) -> {
                            // Checked again at click time because premium may have been unlocked
                            // since the dialog opened. Without premium, the tick is undone, the
                            // upsell dialog opens and this dialog is hidden, so the setting is
                            // never written.
                            if (!PremiumManager.isPremiumUnlocked()) {
                                buttonView.setChecked(false);
                                PremiumManager.showPremiumDialogFromImportPhonebookDialog(activity, MainActivity.analytics);
                                dialog.hide();
                                return;
                            }
                            // The saved preference and the auto syncer are updated together so the
                            // stored value always matches whether syncing is running.
                            SettingsManager.instance.setPref(SettingsManager.Settings.AUTO_SYNC_PHONE_BOOK, isChecked);
                            AutoSyncerPhoneBook.toggle(isChecked);
                        })
                .positiveText(R.string.dialog_sync_now)
                .onPositive((dialog12, which) -> PhoneBook.getInstance().syncPhoneBookBirthdaysAndAnniversaries(activity, eventListFragment))
                .negativeText(R.string.dialog_cancel)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.colorAccentLight))
                .show();
    }

    /**
     * Tells the user that some date formats could not be read and offers a send button; the items
     * argument is not read by the code shown.
     */
    public static void showFoundUnknownDateFormatsDialog(final Activity activity, String[] items) {
        // Posted to the UI thread so callers may run on a worker thread; building or showing a
        // dialog off the main thread would fail.
        activity.runOnUiThread(() -> {
            MaterialDialog dialog =  new MaterialDialog.Builder(activity)
                            .customView(R.layout.dialog_unknown_date_format_found, false)
                            .positiveText(R.string.dialog_send)
                            .negativeText(R.string.dialog_do_not_want_to_help)
                            .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                            .negativeColor(ContextCompat.getColor(activity, R.color.colorAccentLight))
                            .onPositive((dialog1, which) -> {
                                // The email field is looked up from the custom layout when send is
                                // pressed; the user then gets a thank-you toast.
                                EditText emailInput = (EditText) dialog1.getCustomView().findViewById(R.id.edit_email);
                                Toast.makeText(activity, activity.getString(R.string.thanks), Toast.LENGTH_LONG).show();
                            })
                            .build();

            // The font is set after build() and before show(), since the custom view exists only
            // once the dialog is built.
            FontHelper.setFontToTextView((TextView) dialog.getCustomView().findViewById(R.id.tv_title), "Roboto-Medium.ttf");
            dialog.show();
        });
    }

    /**
     * Confirmation before a bulk delete; the caller's callback does the deleting and runs only on
     * the positive button, and cancelling does nothing.
     */
    public static void showReallyDeleteMultipleEventsRational(final Activity activity, MaterialDialog.SingleButtonCallback deleteCallback) {
        // Runs on the UI thread for the same reason as the unknown date format dialog.
        activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.dialog_sure_to_delete_events_title))
                .content(activity.getString(R.string.dialog_sure_to_delete_events_body))
                .positiveText(R.string.dialog_delete)
                .negativeText(R.string.dialog_break)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.colorAccentLight))
                .onPositive(deleteCallback)
                .build().show());
    }

    /**
     * Offers two ways to share: a download link through the system share sheet, or the screen for
     * sharing birthdays with friends; each choice logs its own analytics event first.
     */
    public static void showShareDialog(final Activity activity) {
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_share, false)
                .positiveText(R.string.btn_send_download_link)
                .negativeText(R.string.btn_share_birthdays)
                .neutralText(R.string.dialog_cancel)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .neutralColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .onPositive((dialog1, which) -> {
                    // Logged before sharing starts, so the event counts presses even when the user
                    // then leaves the chooser.
                    AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "share_link_pressed");
                    shareApp(activity);
                })
                .onNegative((dialog12, which) -> {
                    AnalyticsHelper.logSimpleEvent(MainActivity.analytics, "share_birthdays_pressed");
                    // Started with the application context for the intent's target class only; the
                    // launch itself still goes through the activity.
                    Intent i = new Intent(activity.getApplicationContext(), ShareBirthdaysWithFriendsActivity.class);
                    activity.startActivity(i);
                })
                .onNeutral((dialog13, which) -> {
                })
                .build();

        // The title font can only be set once build() has created the custom view, and that must
        // happen before show().
        FontHelper.setFontToTextView((TextView) dialog.getCustomView().findViewById(R.id.tv_title), "Roboto-Medium.ttf");
        dialog.show();
    }

    /**
     * Asks users to help translate the app into the language of the device's current locale.
     */
    public static void showTranslateDialog(final Activity activity) {
        // Reads the locale's display name from the application context, so the name is written in
        // that same locale, for example a German device gives its German name.
        String localizedLanguage = MyApplication.applicationContext.getResources().getConfiguration().locale.getDisplayLanguage();
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_translate, false)
                .positiveText(R.string.dialog_translate_button_positive)
                .negativeText(R.string.dialog_translate_button_negative)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.dialog_transparent_button))
                .onPositive((dialog1, which) -> {
                    MailHelper.createTranslationMail(activity);
                })
                .build();
        // Title and body are built in code and set into the custom layout, overriding any text the
        // layout holds.
        String title = "Birthdays in " + localizedLanguage;
        String body = "You want to see this app in your language or improve the current translation?"
                + "\n\nHelp us translating and enjoy this app soon in " + localizedLanguage + ".";

        ((TextView) dialog.getCustomView().findViewById(R.id.tv_title)).setText(title);
        ((TextView) dialog.getCustomView().findViewById(R.id.tv_body)).setText((body));

        FontHelper.setFontToTextView((TextView) dialog.getCustomView().findViewById(R.id.tv_title), "Roboto-Medium.ttf");
        dialog.show();
        // Recorded right after showing, so the request counts as made whether the user accepts or
        // declines.
        CountryHelper.saveAskedForTranslationHelp();
    }

    /**
     * Main screen help menu; each list position starts a different action, so the order of the
     * items array must match the case numbers.
     */
    public static void showHelpDialog(final MainActivity activity, FirebaseAnalytics analytics) {
        new MaterialDialog.Builder(activity)
                .title(R.string.nav_drawer_help)
                .items(R.array.helpDialogItems)
                .itemsCallback((dialog, itemView, position, text) -> {
                    // Positions follow the items array in order, so adding or reordering entries
                    // there shifts which action each row starts.
                    switch (position) {
                        case 0:
                            ReliableNotificationHelper.showTestNotification(activity);
                            return;
                        case 1:
                            activity.startActivity(new Intent(activity, NotificationTipsActivity.class));
                            return;
                        case 2:
                            MailHelper.createFeedbackMail(activity);
                            return;
                        case 3:
                            FacebookImportManager.showFacebookNotSupportedDialog(activity);
                            return;
                        case 4:
                            EventHelper.repairOrder(activity);
                            return;
                        case 5:
                            showTutorial(activity);
                            return;
                        case 6:
                            openPrivacyPolicy(activity);
                            return;
                        case 7:
                            showAnalyticsAgreementRational(activity, analytics);
                            return;
                        case 8:
                            PremiumManager.restorePurchases(activity, true);
                            return;
                        case 9:
                            activity.startActivity(new Intent(activity.getApplicationContext(), InAppBrowserActivity.class));
                            return;
                        // Any position beyond the known ones, such as a row added to the array
                        // without a case, does nothing.
                        default:
                            return;
                    }
                })
                .show();
    }

    /**
     * Settings help menu in Material Components style; it has its own items array, whose order
     * differs from the main menu from position 6 on.
     */
    public static void showHelpDialogSettings(final AppCompatActivity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.nav_drawer_help)
                .setItems(R.array.helpDialogItemsSettings, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            ReliableNotificationHelper.showTestNotification(activity);
                            break;
                        case 1:
                            activity.startActivity(new Intent(activity, NotificationTipsActivity.class));
                            break;
                        case 2:
                            MailHelper.createFeedbackMail(activity);
                            break;
                        case 3:
                            FacebookImportManager.showFacebookNotSupportedDialogM3(activity);
                            break;
                        case 4:
                            EventHelper.repairOrder(activity);
                            break;
                        case 5:
                            showTutorial(activity);
                            break;
                        case 6:
                            // Voucher entry needs the network; when offline the helper shows a
                            // toast and the voucher dialog is skipped.
                            if (Helper.isNetworkAvailableIfNotShowToast(activity))
                                RedeemVoucherManager.INSTANCE.showTypeInVoucherCodeDialog(activity);
                            break;
                        case 7:
                            // Restoring purchases needs a MainActivity, so from any other activity
                            // this row does nothing.
                            if (activity instanceof MainActivity) {
                                PremiumManager.restorePurchases((MainActivity) activity, true);
                            }
                            break;
                    }
                })
                .show();
    }


    /**
     * Legal menu: privacy policy, analytics consent and the in-app browser, chosen by list
     * position in the same order as the array.
     */
    public static void showLegalDialog(final AppCompatActivity activity, FirebaseAnalytics analytics) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.nav_drawer_legal)
                .setItems(R.array.legalDialogItems, (dialog, which) -> {
                    switch (which) {
                        case 0:
                            openPrivacyPolicy(activity);
                            return;
                        case 1:
                            showAnalyticsAgreementRational(activity, analytics);
                            return;
                        case 2:
                            activity.startActivity(new Intent(activity.getApplicationContext(), InAppBrowserActivity.class));
                            return;
                    }
                })
                .show();
    }

    /**
     * Lists device-specific troubleshooting cases; tapping one opens its own explanation through
     * the case-based dialog below.
     */
    public static void showNoNotificationOverviewDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_no_notification_title)
                .items(R.array.no_notification_items)
                .itemsCallback((dialog, itemView, position, text) -> {
                    switch (position) {
                        case 0:
                            showNoNotificationDialogFor(activity, NotificationFixCase.FIX_SAMSUNG_FROM_NOUGAT);
                            return;
                        case 1:
                            showNoNotificationDialogFor(activity, NotificationFixCase.FIX_HUAWEI);
                            return;
                        case 2:
                            showNoNotificationDialogFor(activity, NotificationFixCase.FIX_GENERAL);
                            return;
                    }
                }).show();
    }

    /**
     * Shows the title and HTML-formatted body stored on the given case, with a contact support
     * button that opens a feedback mail.
     */
    public static void showNoNotificationDialogFor(final Activity activity, NotificationFixCase noNotificationCase) {
        new MaterialDialog.Builder(activity)
                .title(noNotificationCase.getTitleResId())
                .content(Helper.fromHtml(activity.getString(noNotificationCase.getMessageResId())))
                .positiveText(R.string.dialog_okay)
                .neutralText(R.string.btn_contact_support)
                .onNeutral((dialog, which) -> MailHelper.createFeedbackMail(activity))
                .show();
    }

    /**
     * Each constant pairs a title resource with a message resource so one dialog method can show
     * any case; several cases can share a title and differ only in message.
     */
    public enum NotificationFixCase {
        FIX_SAMSUNG_UNDER_NOUGAT(R.string.dialog_no_notification_samsung_title, R.string.dialog_no_notification_samsung_content_under_nougat),
        FIX_SAMSUNG_FROM_NOUGAT(R.string.dialog_no_notification_samsung_title, R.string.dialog_no_notification_samsung_content_from_nougat),
        FIX_HUAWEI(R.string.dialog_no_notification_huawei_title, R.string.dialog_no_notification_huawei_content),
        FIX_GENERAL(R.string.dialog_no_notification_general_title, R.string.dialog_no_notification_general_content);

        /**
         * Set once by the constructor and only read through the getters.
         */
        private int titleResId;
        private int messageResId;

        NotificationFixCase(int titleRes, int messageRes) {
            this.titleResId = titleRes;
            this.messageResId = messageRes;
        }

        public int getTitleResId() {
            return this.titleResId;
        }

        public int getMessageResId() {
            return this.messageResId;
        }
    }

    /**
     * Shows an event's full note; delete and edit hand the event id back to the detail activity,
     * and cancel only closes.
     */
    public static void showEventDetailCustomNoteDialog(final EventDetailActivity activity, String customNote, long eventId) {
        new MaterialDialog.Builder(activity)
                .title(R.string.detail_dialog_full_note_title)
                .content(customNote)
                .negativeText(R.string.dialog_delete)
                .positiveText(R.string.dialog_edit)
                .neutralText(R.string.dialog_cancel)
                .onNegative((dialog, which) -> activity.removeCustomNote(eventId))
                .onPositive((dialog, which) -> activity.startEditingCustomNote(eventId, customNote))
                .show();
    }

    /**
     * Sends plain text through the system chooser; the subject and chooser title use the same
     * string resource.
     */
    private static void shareApp(Activity activity) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_mail_share_link_title));
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.feedback_mail_share_link_title)));
    }

    /**
     * Starts the tutorial screen from the help menus.
     */
    private static void showTutorial(final Activity activity) {
        Intent i = new Intent(activity.getApplicationContext(), TutorialActivity.class);
        activity.startActivity(i);
    }

    /**
     * Opens the privacy policy page in whatever app handles web links; startActivity throws if no
     * app can handle it.
     */
    private static void openPrivacyPolicy(final Activity activity) {
        Intent privacyPolicyIntent = new Intent(Intent.ACTION_VIEW);
        privacyPolicyIntent.setData(Uri.parse("https://www.iubenda.com/privacy-policy/8043994"));
        activity.startActivity(privacyPolicyIntent);
    }

    /**
     * Opens the site's home page through a view intent; any context can be used, but a
     * non-activity context may need the new-task flag.
     */
    public static void openFacebookEventsLinkInBrowser(final Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/")));
    }

    /**
     * Single-button notice with nothing attached to the okay button.
     */
    public static void showNoInternetConnectionDialog(Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_no_internet_title)
                .content(R.string.dialog_no_internet_message)
                .positiveText(R.string.dialog_okay)
                .build()
                .show();
    }

    /**
     * Convenience overload: agreeing turns analytics collection on and disagreeing turns it off,
     * so the choice takes effect right away.
     */
    public static void showAnalyticsAgreementRational(Activity activity, FirebaseAnalytics analytics) {
        showAnalyticsAgreementRational(activity, (dialog, which) -> {
            analytics.setAnalyticsCollectionEnabled(true);
        }, (dialog, which) -> {
            analytics.setAnalyticsCollectionEnabled(false);
        });
    }

    /**
     * General form that lets the caller decide what agree and disagree do; closing the dialog any
     * other way runs neither callback.
     */
    public static void showAnalyticsAgreementRational(Activity activity, MaterialDialog.SingleButtonCallback onAgree,
                                                      MaterialDialog.SingleButtonCallback onDisagree) {
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_analytics_agreement_title)
                .content(R.string.dialog_analytics_agreement_body)
                .positiveText(R.string.dialog_agree)
                .negativeText(R.string.dialog_disagree)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .onPositive(onAgree)
                .onNegative(onDisagree)
                .build()
                .show();
    }

    /**
     * True when any automatic popup was shown in the last 24 hours, a rolling window rather than a
     * calendar day.
     */
    public static boolean anyAutoPopupShownToday() {
        // With no stored value the timestamp is 0, so the difference is the whole epoch time and
        // the method returns false.
        long timeStamp = SettingsManager.instance.getPrefs().getLong("lastTimeAutoPopupDialogShown", 0);

        // Example: shown 10 hours ago gives 36,000,000 ms, less than 86,400,000, so true; after 25
        // hours it gives 90,000,000 and the result is false.
        return System.currentTimeMillis() - timeStamp < DateUtils.DAY_IN_MILLIS;
    }

    /**
     * Stores the current time as the start of the next 24-hour quiet period for automatic popups.
     */
    public static void saveAnyPopUpShownToday() {
        // commit() writes the change synchronously, so a check made right after this call already
        // sees the new time.
        SettingsManager.instance.getPrefs().edit().putLong("lastTimeAutoPopupDialogShown", System.currentTimeMillis()).commit();
    }

    /**
     * Shows at most one upsell popup a day on the main screen, and none to users who already own
     * premium or all cards.
     */
    public static void handleDialogShowing(final Activity activity, final FirebaseAnalytics analytics) {
        if (PremiumManager.isPremiumUnlocked() || PremiumManager.isAllCardsUnlocked()) {
            LH.log("RETURN NO UPSALES");
            return;
        }
        // Checked before scheduling so no delayed work is posted once a popup has been shown in
        // the last 24 hours.
        if (anyAutoPopupShownToday()) return;

        // Waits 300 ms before deciding. The Handler is bound to the calling thread's looper, so
        // this must be called on a thread with a looper, normally the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The discount offer wins over the random offer. In either case the timestamp is
                // saved before the dialog opens, so a second call within 24 hours shows nothing
                // even if this dialog fails.
                if (PremiumManager.isItTimeToShowDiscountDialog()) {
                    DialogHelper.saveAnyPopUpShownToday();
                    PremiumManager.showPremiumDialog(activity, PremiumManager.PurchaseSource.MAINSCREEN_DISCOUNT_SHOWN, analytics);
                } else if (PremiumManager.showPremiumDialogSometimes()) {
                    DialogHelper.saveAnyPopUpShownToday();
                    PremiumManager.showPremiumDialog(activity, PremiumManager.PurchaseSource.MAINSCREEN_RANDOMLY_SHOWN, analytics);
                }
            }
        }, 300);
    }

    /**
     * Explains that exact alarm permission was revoked and leads to the system screen where the
     * user can grant it again.
     */
    public static void showAndroidSAlarmPermissionRevokedDialog(Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_alarm_permission_revoked_title)
                .content(R.string.dialog_alarm_permission_revoked_message)
                .negativeText(R.string.dialog_cancel)
                .positiveText(R.string.dialog_alarm_permission_revoked_button)
                .onPositive((dialog, which) ->{
                    Intent intent = new Intent();
                    // The action is set as a raw string, the value the system uses for its exact
                    // alarm permission screen.
                    intent.setAction("android.settings.REQUEST_SCHEDULE_EXACT_ALARM");
                    activity.startActivity(intent);
                }).build()
                .show();

    }

    /**
     * Asks the user to exempt the app from hibernation of unused apps, and opens the system screen
     * that manages those restrictions.
     */
    public static void showDisableHibernationDialog(Activity activity) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_disable_hibernation_title)
                .content(R.string.dialog_disable_hibernation_message)
                .negativeText(R.string.dialog_cancel)
                .positiveText(R.string.dialog_disable_hibernation_button)
                .onPositive((dialog2, which) -> {
                    // The asked flag is saved before the settings screen opens, so it is stored
                    // even if the user backs out there; its result comes back to the activity
                    // under the hibernation request code.
                    SettingsManager.instance.getPrefs().edit().putBoolean("askedForHibernationDisabling", true).commit();
                    activity.startActivityForResult(
                            IntentCompat.createManageUnusedAppRestrictionsIntent(activity.getApplicationContext(),
                                    activity.getApplicationContext().getPackageName()),
                            MainActivity.REQUEST_CODE_BIRTHDAYS_HIBERNATION);
                }).build();
        // Any exception thrown while showing is caught, so the caller goes on without the dialog
        // and without an error.
        try {
            dialog.show();
        } catch (Exception e) {
        }
    }
}
