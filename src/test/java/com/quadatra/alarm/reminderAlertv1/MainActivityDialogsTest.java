/*
 * Opens MainActivity and related screens in Robolectric and walks through the dialogs they show.
 * These are the drawer's help list, the voucher input behind the version label, the settings legal
 * list, the tutorial's closing dialog, the delayed rating prompt and the new-owner dialog on
 * start. startMain idles the main looper and clears activities already started, so each test's
 * next started activity is the one its own tap caused. Dialogs are fetched as the latest shown,
 * and results are checked through started intents, stored settings and PremiumManager.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.newOwner.NewOwnerPart1Activity;
import com.quadatra.alarm.reminderAlertv1.newOwner.NewOwnerPart2Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.GregorianCalendar;

/** Dialogs of the main screen: the drawer's help, voucher and tutorial, Settings' legal list, the start's new-owner dialog. */
public class MainActivityDialogsTest extends AppTestBase {

    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Start-up may already launch activities; clearing them makes getNextStartedActivity
        // return only what the test's taps start.
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog latestDialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void helpsNotificationTipsItemOpensNotificationTips() {
        MainActivity activity = startMain();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_help, 0);
        idle();
        // The help dialog's RecyclerView has no size yet; measuring and laying it out creates the
        // view holders, so position 1 can be clicked to open the notification tips.
        RecyclerView items = latestDialog().getRecyclerView();
        items.measure(0, 0);
        items.layout(0, 0, 1000, 3000);
        items.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(NotificationTipsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void settingsLegalNoticeShowsThePrivacyPageInTheApp() {
        MainActivity activity = startMain();
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_settings);
        idle();
        activity.findViewById(R.id.prefs_legal).performClick();
        idle();
        // Item 2 of the legal list opens the in-app browser; its started intent is built into a
        // real activity to check which URL the WebView loads.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);

        Intent browser = shadowOf(app).getNextStartedActivity();
        InAppBrowserActivity page = Robolectric.buildActivity(InAppBrowserActivity.class, browser).setup().get();
        WebView web = page.findViewById(R.id.in_app_browser_web_view);
        assertEquals("https://www.iubenda.com/privacy-policy/8043994", shadowOf(web).getLastLoadedUrl());
    }

    /** Well formed, but its date block has letters where a valid code has digits: never valid. */
    @Test
    public void aWrongVoucherIsRefused() {
        MainActivity activity = startMain();
        // Tapping the version text opens the voucher input dialog.
        activity.findViewById(R.id.tv_version).performClick();
        idle();
        MaterialDialog voucher = latestDialog();
        voucher.getInputEditText().setText("WXYZ-WXYZ-WXYZ-WXYZ");
        voucher.getActionButton(DialogAction.POSITIVE).performClick();
        idle();

        // A refused code replaces the input with the voucher error dialog and leaves premium
        // locked.
        assertEquals(activity.getString(R.string.dialog_voucher_error_title), latestDialog().getTitleView().getText().toString());
        assertFalse(PremiumManager.isPremiumUnlocked());
    }

    @Test
    public void finishingTheTutorialMarksItShownAndOpensTheMainScreen() {
        // The three permissions are granted up front, so the tutorial's permission steps have
        // nothing left to ask.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        idle();
        TutorialActivity tutorial = controller.get();
        View tryButton = tutorial.findViewById(R.id.btn_action);
        assertEquals(View.VISIBLE, tryButton.getVisibility());
        tryButton.performClick();
        // Pressing the try button must post exactly one notification, counted on the notification
        // manager's shadow.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());

        tutorial.findViewById(com.github.paolorotolo.appintro.R.id.next).performClick();
        idle();
        tutorial.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        controller.pause().resume(); // back from the battery optimization request
        idle();
        shadowOf(app).clearNextStartedActivities();
        // The last dialog's positive action stores the tutorial as shown, finishes the tutorial
        // and starts MainActivity.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();

        assertTrue(SettingsManager.instance.getBPref(SettingsManager.Settings.TUTORIAL_SHOWN, false));
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** The rating prompt after the fifth birthday added by hand waits a second; leaving the screen drops it. */
    @Test
    public void ratingPromptIsNotShownOnAScreenLeftMeanwhile() {
        for (String name : new String[]{"Anna", "Bert", "Cleo", "Dora", "Emil"}) {
            saveBirthday(name, inDays(3, 1990));
        }
        // The static flag together with five saved birthdays meets the prompt's condition when the
        // main screen starts.
        MainActivity.JUST_ADDED_MANUALLY_CONTACT = true;
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Dialogs shown during setup are counted first, so only a dialog added after the delay
        // would change the total.
        int shown = ShadowDialog.getShownDialogs().size();
        main.pause().stop().destroy();
        // Advancing the looper by two seconds runs anything posted with the one-second delay,
        // after the activity was already destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void theNewOwnerDialogLeadsToPart2() {
        // Setting an earlier first install time on the package info is what makes start-up show
        // the new-owner dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                new GregorianCalendar(2022, 5, 1).getTimeInMillis();
        startMain();
        MaterialDialog dialog = latestDialog();
        assertEquals(app.getString(R.string.dialog_new_owner_title),
                ((TextView) dialog.getCustomView().findViewById(R.id.tv_title)).getText().toString());
        // The negative action opens part 1, whose objection button opens part 2; each started
        // intent is built into a real activity in turn.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();

        Intent part1 = shadowOf(app).getNextStartedActivity();
        NewOwnerPart1Activity first = Robolectric.buildActivity(NewOwnerPart1Activity.class, part1).setup().get();
        first.findViewById(R.id.btn_use_right_of_objection).performClick();
        Intent part2 = shadowOf(app).getNextStartedActivity();
        NewOwnerPart2Activity second = Robolectric.buildActivity(NewOwnerPart2Activity.class, part2).setup().get();

        assertEquals(app.getString(R.string.new_owner_part2_headline), ((Toolbar) second.findViewById(R.id.toolbar)).getTitle().toString());
        // Reaching part 2 also leaves the newOwnerDialogShown preference set, so the dialog is
        // recorded as already seen.
        assertTrue(SettingsManager.instance.getPrefs().getBoolean("newOwnerDialogShown", false));
    }
}
