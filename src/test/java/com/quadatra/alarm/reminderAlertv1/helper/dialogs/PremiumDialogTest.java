/*
 * Checks the premium dialog as a free user sees it: opened from the drawer's backup entry on the
 * backup page, buying and restoring with no billing connection, and the timing of the discount
 * offer in PremiumManager. startMain builds MainActivity, idles, and clears started activities.
 * The discount test writes its timestamps straight into the preferences. It restores the static
 * PremiumDialog.nextTimeWithDiscount afterwards, since that value outlives a single test.
 */
package com.quadatra.alarm.reminderAlertv1.helper.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.quadatra.alarm.reminderAlertv1.AppTestBase;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter.PremiumDialogPage;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The premium dialog of a free user; billing never connects here, so nothing is ever bought. */
public class PremiumDialogTest extends AppTestBase {
    /**
     * One day in milliseconds, 86,400,000. The long factor makes the multiplication run in long.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private static NavigationView drawer(MainActivity activity) {
        return activity.findViewById(R.id.nav_view);
    }

    @Test
    public void theDrawersBackupOpensThePremiumDialogOnTheBackupPage() {
        MainActivity activity = startMain();
        // performIdentifierAction runs the menu item's action as though it had been tapped.
        drawer(activity).getMenu().performIdentifierAction(R.id.nav_backup, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(PremiumDialog.instance.isShown());
        View view = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        // The pager must open on the position of the backup page.
        assertEquals(PremiumDialogPage.PAGE_BACKUP.getPosition(), ((ViewPager) view.findViewById(R.id.premium_dialog_viewpager)).getCurrentItem());
        assertEquals(View.VISIBLE, view.findViewById(R.id.premium_dialog_product_premium).getVisibility());
    }

    @Test
    public void buyingFromTheDrawerHeaderAndRestoringLeavePremiumOff() {
        MainActivity activity = startMain();
        drawer(activity).getHeaderView(0).findViewById(R.id.btn_nav_header).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Buy is pressed with no store connection; restore is then triggered from the drawer.
        dialog.getCustomView().findViewById(R.id.premium_dialog_btn_buy).performClick();
        drawer(activity).getMenu().performIdentifierAction(R.id.nav_activate_purchases, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Afterwards the dialog is closed, a store-unavailable toast is shown, both premium flags
        // are still off, and no activity has started.
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(R.string.premium_dialog_store_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(PremiumManager.isPremiumUnlocked());
        assertFalse(PremiumManager.isAllCardsUnlocked());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Once shown, the discount comes back after 100 days, not after about 40 hours. */
    @Test
    public void theDiscountIsOfferedAgainOnlyAfter100Days() {
        // Cleared first because a true result from isItTimeToShowDiscountDialog leaves this static
        // set to true, as checked below.
        PremiumDialog.nextTimeWithDiscount = false;
        SettingsManager.instance.getPrefs().edit().putBoolean("discountShown", true)
                .putLong("lastTimeDiscountShown", System.currentTimeMillis() - 3 * DAY).commit();
        assertFalse(PremiumManager.isItTimeToShowDiscountDialog());

        // At 101 days the 100-day wait has passed, so the discount is offered and flagged for the
        // next dialog.
        SettingsManager.instance.getPrefs().edit().putLong("lastTimeDiscountShown", System.currentTimeMillis() - 101 * DAY).commit();
        assertTrue(PremiumManager.isItTimeToShowDiscountDialog());
        assertTrue(PremiumDialog.nextTimeWithDiscount);
        // Reset so that later tests do not start with the discount flag set.
        PremiumDialog.nextTimeWithDiscount = false;
    }
}
