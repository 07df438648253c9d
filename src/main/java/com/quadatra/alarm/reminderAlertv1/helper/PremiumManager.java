/*
 * Gates premium features and the all-cards unlock on two persisted boolean settings, decides when
 * to open the purchase dialog and the discount offer, and restores in-app purchases through the
 * billing client. The show methods store the PurchaseSource and FirebaseAnalytics instance in
 * static fields, and the activate methods later read those fields when logging a successful
 * purchase. A show call must therefore come before an activation for the log to carry the right
 * source. Timing rules live in SharedPreferences: the last dialog time, an alternating show
 * counter, and random pricing and discount-day indexes that are drawn once and then kept.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter;
import com.quadatra.alarm.reminderAlertv1.cards.CardManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PremiumManager {

    /**
     * Preference keys under which the randomly drawn pricing index and discount-day index are
     * stored once and reused on every later launch.
     */
    private static final String pricingLayoutId = "pricingLayoutId";
    private static final String discountDayId = "discountDayId";
    /**
     * With the counter rules in showPremiumDialogSometimes, a threshold of 2 makes eligible calls
     * alternate between showing and not showing.
     */
    private static final int showDialogThreshold = 2;
    //1week
    private static final int notAnnoyingDuration = 7 * 24 * 3600 * 1000;

    /**
     * Candidate day counts after install before the first discount offer; getDiscountDayId picks
     * one entry per installation.
     */
    private static final int[] discountDays = {3, 7, 60, 180};

    /**
     * Last source passed to a show method; activatePremium and activateAllCardsUnlocked read it
     * for purchase analytics, and it stays DEFAULT until a dialog is opened.
     */
    private static PurchaseSource purchaseSource = PurchaseSource.DEFAULT;

    public static boolean isPremiumUnlocked() {
        return SettingsManager.instance.getBPref(SettingsManager.Settings.PREMIUM_ACTIVATED, false);
    }

    public static boolean isAllCardsUnlocked() {
        return SettingsManager.instance.getBPref(SettingsManager.Settings.ALL_CARDS_ACTIVATED, false);
    }

    public static void showPremiumDialog(Activity activity, PurchaseSource purchaseSource, FirebaseAnalytics firebaseAnalytics) {
        showPremiumDialog(activity, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_AD, purchaseSource, firebaseAnalytics);
    }

    /**
     * Does nothing when both premium and all cards are already owned. Otherwise it stores the
     * source and analytics for the later purchase log, logs the opening, shows the dialog on the
     * given page and stamps the show time that doNotShowDialogInGivenTime reads.
     */
    public static void showPremiumDialog(Activity activity, PremiumDialogViewPagerAdapter.PremiumDialogPage page, PurchaseSource purchaseSource, FirebaseAnalytics firebaseAnalytics) {
        if (everythingBoughtFromPremiumDialog()) {
            return;
        }
        PremiumManager.purchaseSource = purchaseSource;
        PremiumManager.firebaseAnalytics = firebaseAnalytics;
        // getPricingLayoutId always returns -1, so the logged pricing label is the string "-1".
        AnalyticsHelper.logPremiumDialogOpened(firebaseAnalytics, purchaseSource, getPricingLayoutId() + "");
        PremiumDialog.instance.show(activity, page, purchaseSource);
        savePremiumDialogShownNow();
    }

    /**
     * Unlike showPremiumDialog, this skips the everything-bought check, and it sets the phonebook
     * follow-up flag on the dialog before calling show.
     */
    public static void showPremiumDialogFromImportPhonebookDialog(Activity activity, FirebaseAnalytics firebaseAnalytics) {
        purchaseSource = PurchaseSource.DIALOG_IMPORT_PHONEBOOK;
        PremiumManager.firebaseAnalytics = firebaseAnalytics;
        AnalyticsHelper.logPremiumDialogOpened(firebaseAnalytics, purchaseSource, getPricingLayoutId() + "");
        PremiumDialog.instance.setOpenPhonebookPreDialogAfterwards(true);
        PremiumDialog.instance.show(activity, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_AUTO_IMPORT, purchaseSource);
        savePremiumDialogShownNow();
    }

    /**
     * Same sequence as the phonebook variant, with the Facebook follow-up flag set instead.
     */
    public static void showPremiumDialogFromImportFacebookDialog(Activity activity, FirebaseAnalytics firebaseAnalytics) {
        purchaseSource = PurchaseSource.DIALOG_IMPORT_FACEBOOK;
        PremiumManager.firebaseAnalytics = firebaseAnalytics;
        AnalyticsHelper.logPremiumDialogOpened(firebaseAnalytics, purchaseSource, getPricingLayoutId() + "");
        PremiumDialog.instance.setOpenFacebookPreDialogAfterwards(true);
        PremiumDialog.instance.show(activity, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_AUTO_IMPORT, purchaseSource);
        savePremiumDialogShownNow();
    }

    /**
     * Same guard and bookkeeping as showPremiumDialog, but it opens on the greeting-cards page and
     * passes the given product to the dialog.
     */
    public static void showPremiumDialogStartingWithSpecificProduct(Activity activity, PremiumDialog.Product product, PurchaseSource purchaseSource, FirebaseAnalytics firebaseAnalytics) {
        if (everythingBoughtFromPremiumDialog()) {
            return;
        }
        PremiumManager.purchaseSource = purchaseSource;
        PremiumManager.firebaseAnalytics = firebaseAnalytics;
        AnalyticsHelper.logPremiumDialogOpened(firebaseAnalytics, purchaseSource, getPricingLayoutId() + "");
        PremiumDialog.instance.show(activity, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_GREETING_CARDS, product, purchaseSource);
        savePremiumDialogShownNow();
    }

    /**
     * True only when both unlock flags are set; a user who owns just one of them still sees the
     * dialog.
     */
    private static boolean everythingBoughtFromPremiumDialog() {
        return isPremiumUnlocked() && isAllCardsUnlocked();
    }

    public static void showProActivatedDialog(Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_pro_activated_title)
                .content(R.string.dialog_pro_activated_message)
                .positiveText(R.string.dialog_continue)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                })
                .show();
    }

    /**
     * Overwritten by every show method; it stays null until one of them has run, and it is the
     * instance the purchase-success log receives.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * Restore passes useFirebase as false, so recovered purchases set the flag without being
     * logged as successful purchases.
     */
    public static void activatePremium(boolean useFirebase, String orderid) {
        if (useFirebase) {
            AnalyticsHelper.logPurchaseSuccessful(firebaseAnalytics, purchaseSource, orderid);
        }
        SettingsManager.instance.setPref(SettingsManager.Settings.PREMIUM_ACTIVATED, true);
    }

    public static void activateAllCardsUnlocked(boolean useFirebase, String orderId) {
        if (useFirebase) {
            AnalyticsHelper.logPurchaseSuccessful(firebaseAnalytics, purchaseSource, orderId);
        }
        SettingsManager.instance.setPref(SettingsManager.Settings.ALL_CARDS_ACTIVATED, true);
    }

    public static void deactivatePro() {
        SettingsManager.instance.setPref(SettingsManager.Settings.PREMIUM_ACTIVATED, false);
    }

    /**
     * Returns true when an automatic dialog should appear. It never does with zero events, after
     * the user opted out via showNoPurchaseDialogsAnymore, or within a week of the last dialog;
     * otherwise it does on every second eligible call.
     */
    public static boolean showPremiumDialogSometimes() {
        int total = EventListCache.instance.getAllEventList().size();
        if (total == 0) {
            return false;
        }
        boolean showNoPurchaseDialogsAnymore = SettingsManager.instance.getPrefs().getBoolean("showNoPurchaseDialogsAnymore", false);
        if (showNoPurchaseDialogsAnymore)
            return false;

        if (doNotShowDialogInGivenTime()) {
            return false;
        }
        // The counter advances only after the checks above pass. It defaults to 1, so the first
        // eligible call gives 1+1=2, reaches the threshold, stores 0 and returns true; the next
        // gives 0+1=1, stores 1 and returns false.
        int showDialogCount = SettingsManager.instance.getPrefs().getInt("showDialogCurrent", 1);
        showDialogCount = showDialogCount + 1;
        if (showDialogCount >= showDialogThreshold)
            showDialogCount = 0;

        SettingsManager.instance.getPrefs().edit().putInt("showDialogCurrent", showDialogCount).commit();
        return showDialogCount == 0;
    }

    /**
     * Owners of either unlock never get the discount. Until discountShown is true, the offer fires
     * once the install age reaches the chosen discount day; after that it fires only when more
     * than 100 days have passed since lastTimeDiscountShown, and that branch refreshes the
     * timestamp here.
     */
    public static boolean isItTimeToShowDiscountDialog() {
        if (isPremiumUnlocked())
            return false;

        if (isAllCardsUnlocked())
            return false;

        boolean discountShown = SettingsManager.instance.getPrefs().getBoolean("discountShown", false);
        if (!discountShown) {

            int daysSinceInstall = Helper.getDaysSinceInstall();
            if (daysSinceInstall >= getDiscountDay()) {
                // Sets PremiumDialog's static nextTimeWithDiscount flag; nothing in this class
                // clears it.
                PremiumDialog.nextTimeWithDiscount = true;
                return true;
            }
            return false;
        }

        long lastTime = SettingsManager.instance.getPrefs().getLong("lastTimeDiscountShown", 0);
        // Whole elapsed days by integer division. For example, 101.5 days in milliseconds gives
        // 101, which passes the > 100 check, while a missing timestamp of 0 gives a huge value and
        // also passes.
        long duration = (System.currentTimeMillis() - lastTime) / 1000 / 60 / 60 / 24;
        if (duration > 100) {
            PremiumDialog.nextTimeWithDiscount = true;
            SettingsManager.instance.getPrefs().edit().putLong("lastTimeDiscountShown", System.currentTimeMillis()).commit();
            return true;
        }
        return false;
    }

    /**
     * True while less than a week (604,800,000 ms, which still fits in an int) has passed since
     * the last premium dialog; a missing timestamp defaults to 0, so the first check returns
     * false.
     */
    private static boolean doNotShowDialogInGivenTime() {
        long lastTime = SettingsManager.instance.getPrefs().getLong("lastTimePremiumDialogShown", 0);
        long duration = System.currentTimeMillis() - lastTime;
        return duration < PremiumManager.notAnnoyingDuration;
    }

    /**
     * lastTimePremiumDialogShown is what doNotShowDialogInGivenTime compares against, so every
     * show method starts a new one-week quiet period.
     */
    private static void savePremiumDialogShownNow() {
        SettingsManager.instance.getPrefs().edit().putLong("lastTimePremiumDialogShown", System.currentTimeMillis()).commit();
        SettingsManager.instance.setPref("lastTimeAutoPopupDialogShown", System.currentTimeMillis());
    }

    /**
     * The card reload and fragment refresh run synchronously, but owned purchases arrive later in
     * the callback, so the unlock flags may not be updated yet when this method returns.
     */
    public static void restorePurchases(final MainActivity activity, Boolean restartAfter) {
        CardManager.instance.loadOwnedCards();
        if (activity.cardFragment != null)
            activity.cardFragment.notifyPricesReady();

        final BillingClient mBillingClient = InAppBillingSingleton.INSTANCE.getBillingClient();
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        // Without a billing client the method stops after the local card refresh, and
        // checkedForRestorePurchases is left unwritten.
        if (mBillingClient == null) return;

        mBillingClient.queryPurchasesAsync(params, (billingResult, list) -> {
            Log.d("InAppBilling", "billingResult " + billingResult);

            Log.d("InAppBilling", "found bought sku: " + list);

            // Written regardless of the billing result or whether any purchase was found.
            SettingsManager.instance.getPrefs().edit().putBoolean("checkedForRestorePurchases", true).apply();

            if (!list.isEmpty()) {
                for (Purchase purchase : list) {
                    // Only purchases in PURCHASED state unlock anything; pending ones are skipped.
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                        continue;
                    for (String product : purchase.getProducts()) {
                        // Each product is checked alone in a single-element list, and the first
                        // matching category wins; a premium-plus product sets both unlock flags.
                        List<String> skuList = new ArrayList<>();
                        skuList.add(product);
                        if (InAppBillingSingleton.INSTANCE.isSKUPremium(skuList)) {
                            processUnlockPremium(activity, product);
                            // With restartAfter set, a restart is started for every matching
                            // product, passing whether premium was activated.
                            if (restartAfter)
                                restartApp(activity, true);
                        } else if (InAppBillingSingleton.INSTANCE.isSKUAllCards(skuList)) {
                            processUnlockAllCards(activity, product);
                            if (restartAfter)
                                restartApp(activity, false);
                        } else if (InAppBillingSingleton.INSTANCE.isSKUPremiumPlus(skuList)) {
                            processUnlockAllCards(activity, product);
                            processUnlockPremium(activity, product);
                            if (restartAfter)
                                restartApp(activity, true);
                        }
                    }
                }
            }
        });

    }

    /**
     * Passes false so no purchase analytics are logged for restored purchases; the activity
     * parameter is not used.
     */
    private static void processUnlockPremium(Activity activity, String sku) {
        activatePremium(false, sku);
    }

    private static void processUnlockAllCards(Activity activity, String sku) {
        activateAllCardsUnlocked(false, "");
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity instance, and
     * restartAppProActivated is added only when premium was unlocked.
     */
    private static void restartApp(Activity activity, boolean premiumActivated) {
        // Restart entire app:
        Intent mIntent = new Intent(activity, MainActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (premiumActivated) {
            mIntent.putExtra("restartAppProActivated", true);
        }
        activity.startActivity(mIntent);
    }

    @Deprecated
    public static String getPremiumSku() {
        return "";
    }

    /**
     * The index is drawn from the length of the premium array, so the premium-plus and all-cards
     * arrays need at least as many entries for the same index to be valid.
     */
    public static String getPremiumProduct() {
        return InAppBillingSingleton.INSTANCE.getAvailablePremiumSkus()[getPricingLayoutIdNew()];
    }

    @Deprecated
    public static String getPremiumPlusSku() {
        return "";
    }

    public static String getPremiumPlusProduct() {
        return InAppBillingSingleton.INSTANCE.getAvailablePremiumPlusSkus()[getPricingLayoutIdNew()];
    }

    @Deprecated
    public static String getAllCardsSku() {
        return "";
    }

    public static String getAllCardsProduct() {
        return InAppBillingSingleton.INSTANCE.getAvailableAllCardsSkus()[getPricingLayoutIdNew()];
    }

    /**
     * On first use, draws a random index below the number of premium SKUs and persists it, so each
     * installation keeps one pricing layout; Random.nextInt throws if that array is empty.
     */
    public static int getPricingLayoutIdNew() {
        if (!SettingsManager.instance.getPrefs().contains(pricingLayoutId)) {
            int length = InAppBillingSingleton.INSTANCE.getAvailablePremiumSkus().length;
            int layoutId = new Random().nextInt(length);
            SettingsManager.instance.getPrefs().edit().putInt(pricingLayoutId, layoutId).commit();
        }
        return SettingsManager.instance.getPrefs().getInt(pricingLayoutId, 0);
    }

    /**
     * Maps the stored index to a day count; for example, index 1 gives 7 days after install.
     */
    public static int getDiscountDay() {
        return discountDays[getDiscountDayId()];
    }

    public static int getDiscountDayId() {
        if (!SettingsManager.instance.getPrefs().contains(discountDayId)) {
            int length = discountDays.length;
            int discountId = new Random().nextInt(length);
            SettingsManager.instance.getPrefs().edit().putInt(discountDayId, discountId).commit();
        }
        return SettingsManager.instance.getPrefs().getInt(discountDayId, 0);
    }

    @Deprecated
    public static int getPricingLayoutId() {
        return -1;
    }

    /**
     * Entry points from which the purchase dialog can be opened. getName returns the lowercase
     * label given to each constant, which differs from the built-in Enum.name().
     */
    public enum PurchaseSource {
        DEFAULT("default"),
        SETTINGS_PREWARN_ONLY_VIP("settings_prewarn_only_vip"),
        SETTINGS_NOTIFICATIONS_PREWARN_ONLY_VIP("settings_notifications_prewarn_only_vip"),
        SETTINGS_AUTO_IMPORT_PHONEBOOK("settings_auto_import_phonebook"),
        SETTINGS_AUTO_IMPORT_FACEBOOK("settings_auto_import_facebook"),
        SETTINGS_CUSTOM_RINGTONE("settings_custom_ringtone"),
        SETTINGS_WIDGET_ONLY_VIP("settings_widget_only_vip"),
        SETTINGS_GENERAL_APP_COLOR("settings_app_color"),
        MAINSCREEN_NAV_HEADER_BUTTON("mainscreen_nav_header_button"),
        MAINSCREEN_NAV_HEADER_IMAGE("mainscreen_nav_header_image"),
        MAINSCREEN_NAV_EXCEL("mainscreen_nav_excel"),
        MAINSCREEN_NAV_BACKUP("mainscreen_nav_backup"),
        MAINSCREEN_ADD_BUTTON_EXCEL("mainscreen_add_button_excel"),
        BACKUPSCREEN_ADD_BUTTON_EXCEL("backupscreen_add_button_excel"),
        MAINSCREEN_ADD_BUTTON_BACKUP("mainscreen_add_button_backup"),
        BACKUPSCREEN_ADD_BUTTON_BACKUP("backupscreen_add_button_backup"),
        MAINSCREEN_PREMIUM_BALLOON("mainscreen_premium_balloon"),
        MAINSCREEN_RANDOMLY_SHOWN("mainscreen_randomly_shown"),
        MAINSCREEN_DISCOUNT_SHOWN("mainscreen_discount_shown"),
        MAINSCREEN_TOGGLED_EVENTS_VIP("mainscreen_toggled_e_vip"),
        DIALOG_IMPORT_FACEBOOK("dialog_import_facebook"),
        DIALOG_IMPORT_PHONEBOOK("dialog_import_phonebook"),
        DETAILPAGE_RANDOMLY_SHOWN("detailpage_randomly_shown"),
        DETAILPAGE_SINGLE_NOTIFICATION_OFF("detailpage_single_notification_off"),
        CARD_STORE_BUY_ALL_CARDS("card_store_buy_all_cards");

        String name;

        PurchaseSource(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
