/*
 * Decides when to ask the user to rate the app and shows that request as a Material dialog. The
 * triggers are days since install and several boolean preference flags, and the dialog buttons
 * write those same flags back, so pressing rate, or quit on the last request, stops later prompts.
 * A caller can ask checkIfDisplayAndDisplay whether a prompt is due. Another path is
 * eventTriggeredForShowingFeedbackDialog, which counts how often the dialog was requested and
 * stops after a limit. Button presses and back-key releases are logged as rating events tagged
 * with the triggering action.
 */
package com.quadatra.alarm.reminderAlertv1.helper.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.google.firebase.analytics.FirebaseAnalytics;

public class FeedbackDialog {

    public final static int ASK_AFTER_X_MANUALLY_ADDED_CONTACTS_X = 5;
    /**
     * Highest stored request count that still shows the dialog: counts 0 through 3 show it, so the
     * event path displays it at most four times, the fourth with the quit button.
     */
    private static final int ASK_FOR_RATING_MAX = 3;

    /**
     * Identifies what prompted the dialog; each constant carries a short tag that goes into the
     * logged rating event, and the constant also selects the dialog headline.
     */
    public enum FeedbackDialogAction {
        ADDED_X_CONTACT_MANUALLY("added_x_man"),
        IMPORTED_FACEBOOK_FRIENDS("imp_facebook"),
        IMPORTED_PHONE_CONTACTS("imp_ph_con"),
        ADDED_GIFT("added_gift"),
        SENT_CARD("sent_card"),
        FROM_MENU("from_menu") ;

        private String name;
        FeedbackDialogAction(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Returns whether a rating prompt is due without showing one. The three day milestones are
     * checked one after another with no early return, so a single call can pass more than one of
     * them.
     */
    public static boolean checkIfDisplayAndDisplay(Activity activity) {
        if (SettingsManager.wasReminderOffOneTime()) {
            return false;
        }

        boolean dontShowAgain = SettingsManager.instance.getBPref("dontShowFeedbackDialogAgain", false);

        // The 30-day key doubles as a stop flag: once it is true this method never returns true
        // again, and the event entry point reads the same key to cap its counter.
        if(SettingsManager.instance.getBPref("showRatingAfter30Days", false) || dontShowAgain) {
            return false;
        }
        boolean showRating = false;
        boolean showRatingAfter30Days;
        // Four-day milestone: shows only if checkAndAfterwardsSetToTrue reports false for its key,
        // with no other condition.
        if(Helper.getDaysSinceInstall() >= 4) {

            if(!SettingsManager.instance.checkAndAfterwardsSetToTrue("showRatingAfter4Days")) {
                showRating = true;
            }
        }

        boolean firstNotificationFired = false;
        boolean pressedOnRating = true;
        // The ten-day milestone also needs firstNotificationFired to be set and the rate button
        // never pressed.
        boolean showRatingAfter10Days = Helper.getDaysSinceInstall() >= 10;
        if(showRatingAfter10Days) {
            firstNotificationFired = SettingsManager.instance.getBPref("firstNotificationFired", false);
            pressedOnRating = SettingsManager.instance.getBPref("pressedOnRating", false);

            if(showRatingAfter10Days && firstNotificationFired && !pressedOnRating) {
                if(!SettingsManager.instance.checkAndAfterwardsSetToTrue("showRatingAfter10Days")) {
                    showRating = true;
                }
            }
        }

        // Thirty-day milestone needs only that rate was never pressed; its check call comes first
        // in the condition, so it runs whenever 30 days have passed.
        showRatingAfter30Days = Helper.getDaysSinceInstall() >= 30;
        if(showRatingAfter30Days) {
            pressedOnRating = SettingsManager.instance.getBPref("pressedOnRating", false);

            if(!SettingsManager.instance.checkAndAfterwardsSetToTrue("showRatingAfter30Days") && !pressedOnRating) {
                showRating = true;
            }
        }

        if(showRating) {
            return true;
        }
        return false;
    }

    /**
     * Entry point for in-app events. It returns at once if the user has ever pressed rate.
     * Otherwise it shows the dialog while the stored request count is within the limit, then
     * stores the count plus one.
     */
    public static void eventTriggeredForShowingFeedbackDialog(FeedbackDialogAction feedbackDialogAction, Activity activity, FirebaseAnalytics firebaseAnalytics) {
        if(SettingsManager.instance.getPrefs().getBoolean("pressedOnRating", false)) return;
        int countFeedbackDialogWasAlreadyVisible = SettingsManager.instance.getPrefs().getInt("count_asked_for_rating", 0);
        if(countFeedbackDialogWasAlreadyVisible <= ASK_FOR_RATING_MAX) {
            // Example: a stored count of 3 equals ASK_FOR_RATING_MAX, so the dialog shows with the
            // quit button and 4 is stored, after which no call shows it again.
            boolean isLastTime = countFeedbackDialogWasAlreadyVisible == ASK_FOR_RATING_MAX;
            showFeedbackDialog(activity, isLastTime, feedbackDialogAction, firebaseAnalytics);
        }
        // The count grows even when the dialog was not shown, so past the limit it keeps climbing.
        countFeedbackDialogWasAlreadyVisible++;

        // If either stop flag is set, the stored count is forced to 4, one past the limit, so
        // later events skip the dialog.
        if(SettingsManager.instance.getPrefs().getBoolean("showRatingAfter30Days", false) || SettingsManager.instance.getPrefs().getBoolean("dontShowFeedbackDialogAgain", false)) countFeedbackDialogWasAlreadyVisible = ASK_FOR_RATING_MAX + 1;
        SettingsManager.instance.getPrefs().edit().putInt("count_asked_for_rating", countFeedbackDialogWasAlreadyVisible).commit();
    }

    /**
     * Shows the dialog with the later button, as for any request that is not the last.
     */
    public static void showFeedbackDialog(final Activity activity, final FeedbackDialogAction action, final FirebaseAnalytics firebaseAnalytics) {
        showFeedbackDialog(activity, false, action, firebaseAnalytics);
    }

    /**
     * @param isLastTime if this Dialog is shown for the last time
     */
    public static void showFeedbackDialog(final Activity activity, boolean isLastTime, final FeedbackDialogAction action, final FirebaseAnalytics firebaseAnalytics) {
        final boolean quitInsteadOfLater = isLastTime;

        // On the last request the negative button reads quit instead of later.
        int negativeActionText = quitInsteadOfLater ? R.string.rating_dialog_quit : R.string.rating_dialog_later;
        final MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .customView(R.layout.dialog_feedback, false)
                .positiveText(R.string.rating_dialog_rate_now)
                .negativeText(negativeActionText)
                .positiveColor(ContextCompat.getColor(activity, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(activity, R.color.dialog_transparent_button))
                .canceledOnTouchOutside(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        trackRatingDialog(true, action, firebaseAnalytics);
                        // pressedOnRating makes the event entry point return at once from now on
                        // and blocks the 10- and 30-day milestones.
                        SettingsManager.instance.setPref("pressedOnRating", true);
                        Helper.openPlayStorePage(activity);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Both later and quit log rated=false and show the feedback toast; only
                        // quit also stores dontShowFeedbackDialogAgain, which both the milestone
                        // check and the event counter treat as a stop.
                        trackRatingDialog(false, action, firebaseAnalytics);
                        Toast.makeText(activity, activity.getString(R.string.write_us_feedback), Toast.LENGTH_LONG).show();
                        if (quitInsteadOfLater) {
                            SettingsManager.instance.setPref("dontShowFeedbackDialogAgain", true);
                        }
                    }
                }).keyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only the key-up of a back press is logged, so one press gives one event
                        // rather than one for down and one for up.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            trackRatingDialog(false, action, firebaseAnalytics);
                        }
                        // Returning false leaves the back key to default handling, which lets the
                        // dialog close; touches outside do not close it.
                        return false;
                    }
                }).build();

        dialog.getActionButton(DialogAction.NEGATIVE).setTextSize(Helper.dipToPixels(4));
        dialog.getActionButton(DialogAction.POSITIVE).setTextSize(Helper.dipToPixels(6));
        FontHelper.setFontToTextView((TextView) dialog.getCustomView().findViewById(R.id.tv_title),
                "Roboto-Medium.ttf");

        TextView tvTitle = (TextView) dialog.getCustomView().findViewById(R.id.tv_title);
        tvTitle.setText(getDialogHeadlineFromAction(action, activity));

        // Event-triggered prompts wait one second before showing, while menu requests show at
        // once.
        int delayMillis = action != FeedbackDialogAction.FROM_MENU ? 1000 : 0;

        // The no-argument Handler binds to the calling thread's Looper, so the caller needs one;
        // runOnUiThread then moves the show onto the UI thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The user may have left the screen during the delay.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    dialog.show();
                }
            });
            }
        }, delayMillis);

    }

    /**
     * Picks a headline praising the triggering action; FROM_MENU has no case of its own and gets
     * the general dialog title.
     */
    private static String getDialogHeadlineFromAction(FeedbackDialogAction action, Activity activity) {
        switch (action) {
            case ADDED_X_CONTACT_MANUALLY:
                return activity.getString(R.string.You_added_5_birthdays_by_hand_Super);
            case IMPORTED_FACEBOOK_FRIENDS:
                return activity.getString(R.string.Great_You_imported_your_Facebook_friends);
            case IMPORTED_PHONE_CONTACTS:
                return activity.getString(R.string.You_imported_birthdays_from_your_phone);
            case ADDED_GIFT:
                return activity.getString(R.string.You_added_a_gift_Fantastic);
            case SENT_CARD:
                return activity.getString(R.string.Your_first_greeting_card_ever_Nice);
            default:
                return activity.getString(R.string.dialog_feedback_title);
        }
    }

    private static void trackRatingDialog(boolean rated, FeedbackDialogAction action, FirebaseAnalytics firebaseAnalytics) {
        // The event text joins the rated flag, days since install and action tag with dashes, for
        // example false-12-sent_card for a dismissed prompt twelve days after install.
        String content = rated + "-" + Helper.getDaysSinceInstall() + "-" + action.getName();
        LH.log(content);
        AnalyticsHelper.logRatingEvent(firebaseAnalytics, content);
    }
}
