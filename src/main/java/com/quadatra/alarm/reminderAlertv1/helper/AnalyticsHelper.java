/*
 * Sends app events to FirebaseAnalytics through static methods. Each method fills a Bundle under
 * fixed parameter keys and logs it under one fixed event name, taken from the constants at the
 * top. Some methods add app state at logging time: premium status, event and VIP counts, days
 * since install and a navigation header variant id. Callers pass the FirebaseAnalytics instance
 * in, and logScreen is the only method that checks it for null.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.os.Bundle;

import com.quadatra.alarm.reminderAlertv1.CardEditorActivity;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Wrapper to send values to firebase.
 */
public class AnalyticsHelper {
    /**
     * Bundle keys, not event names, used by the discount dialog methods and the print survey.
     */
    public static final String DISCOUNT_IDENTIFIER = "discount_identifier";
    public static final String DISCOUNT_IDENTIFIER_BUY = "discount_ident_buy";
    public static final String ANSWER = "answer";

    public static final String EVENT_EXCEL_PRESSED = "excel_pressed";
    public static final String EVENT_SHARE_BIRTHDAYS_PRESSED = "share_birthdays_pressed";

    /**
     * Event names for the new-owner flow all share the "no_" prefix.
     */
    public static final String EVENT_NEW_OWNER_DIALOG_SHOWN = "no_dialog_shown";
    public static final String EVENT_NEW_OWNER_DIALOG_CONTINUE = "no_dialog_continue";
    public static final String EVENT_NEW_OWNER_DIALOG_MORE_INFORMATION = "no_dialog_more_information";
    public static final String EVENT_NEW_OWNER_ERROR = "no_dialog_error";

    public static final String EVENT_NEW_OWNER_PART1_SHOWN = "no_part1_shown";
    public static final String EVENT_NEW_OWNER_PART1_OBJECT = "no_part1_object";
    public static final String EVENT_NEW_OWNER_PART1_CONTINUE = "no_part1_continue";

    public static final String EVENT_NEW_OWNER_PART2_SHOWN = "no_part2_shown";
    public static final String EVENT_NEW_OWNER_PART2_SUPPORT = "no_part2_support";
    public static final String EVENT_NEW_OWNER_PART2_CONTINUE = "no_part2_continue";

    public static final String EVENT_DISCOUNT_DIALOG_SHOWN = "discount_dialog_shown";
    public static final String EVENT_DISCOUNT_DIALOG_BUY = "discount_dialog_buy";

    public static final String EVENT_CARDS_TAB_OPENED = "cards_tab_opened";
    public static final String EVENT_CARDS_LOCKED_CARD_CLICKED = "card_locked_clicked";

    public static final String EVENT_CARDS_ACTIVITY_OPENED = "cards_activity_opened";

    public static final String EVENT_CARDS_CARD_PURCHASED = "card_purchased";
    public static final String EVENT_RATING_EVENT = "rating_event";

    public static final String EVENT_MENU_OPENED = "menu_opened";
    public static final String EVENT_MENU_GET_PREMIUM_PRESSED = "m_get_premium_pressed";

    public static final String EVENT_ADD_BIRTHDAY_PRESSED = "add_birthday_pressed";
    public static final String EVENT_ADD_ANNIVERSARY_PRESSED = "add_anniversary_pressed";
    public static final String EVENT_BACKUP_PRESSED = "backup_pressed";
    public static final String EVENT_IMPORT_PHONE_CONTACTS_PRESSED = "import_phone_contacts_pressed";
    public static final String EVENT_CONNECT_FACEBOOK_PRESSED = "connect_facebook_pressed";
    public static final String EVENT_SHARE_BUTTON_PRESSED = "share_pressed";
    public static final String EVENT_SHARE_LINK_PRESSED = "share_link_pressed";

    public static final String EVENT_CARD_EDITOR_OPENED = "card_editor_opened";
    public static final String EVENT_CARD_EDITOR_CARD_SENT = "card_editor_sent";

    /**
     * Names end in "_new", so these events are counted apart from any earlier premium dialog
     * events.
     */
    public static final String EVENT_PREMIUM_DIALOG_SHOWN            = "premium_dialog_shown_new";
    public static final String EVENT_PREMIUM_DIALOG_BUY_PRESSED      = "premium_dialog_buy_pressed_new";
    public static final String EVENT_PREMIUM_DIALOG_USER_SELECTED_DIFFERENT_PRODUCT = "premium_dialog_p_selected";

    public static final String EVENT_PURCHASE_SUCCESSFUL      = "purchase_successful";

    public static final String EVENT_PRINT_SURVEY_STAGE = "print_survey";
    /**
     * Private, so it can be logged only through logShareBirthdaysSuccessful.
     */
    private static final String EVENT_SHARE_BIRTHDAYS_SUCCESSFUL = "share_birthdays_successful";
    public static final String EVENT_NOTIFICATION_CONGRATULATE_PRESSED = "notification_congratulate";
    public static final String EVENT_NOTIFICATION_LATER_PRESSED = "notification_later";
    public static final String EVENT_MAIN_COMPETITOR_IMPORTED = "main_competitor_imported";
    public static final String EVENT_UPCOMING_IMPORTED = "upcoming_imported";

    public static final String EVENT_MAIN_ACTIVITY_OPENED = "main_activity_opened";
    public static final String EVENT_PROFILE_OPENED = "profile_opened";

    /**
     * Screen names meant for logScreen.
     */
    public static final String SCREEN_BIRTHDAY_LIST = "screen_birthday_list";
    public static final String SCREEN_TUTORIAL = "screen_tutorial";
    public static final String SCREEN_GIFT_PAGE = "screen_gift_page";

    public static final String EVENT_REMINDER_OFF_BACK_PRESSED  = "reminder_off_back_pressed";
    public static final String EVENT_REMINDER_OFF_FIX_PRESSED  = "reminder_off_fix_pressed";
    public static final String EVENT_REMINDER_PERM_NOTIFICATION_ON  = "perm_notification_on";
    public static final String EVENT_REMINDER_PERM_NOTIFICATION_OFF  = "perm_notification_off";
    public static final String EVENT_REMINDER_OFF_ACTIVITY_SHOWN = "reminder_off_screen_shown";

    /**
     * Private parameter keys, filled only by the methods in this class.
     */
    private static final String PREMIUM_PRICING_LAYOUT = "pricing_layout";

    private static final String PRODUCT_TITLE = "product_title";
    private static final String PURCHASE_SOURCE = "purchase_source";
    private static final String SKU_CATEGORY = "premium_sku_cat_name";

    private static final String ONE_CLICK_ACTIVATED           = "one_click_activated";

    private static final String MENU_TRACKING = "menu_tracking";
    public static final String SEND_ACTION            = "send_action";
    public static final String SKU = "sku";
    public static final String RATING_STRING = "rating_string";
    public static final String PRICE_STRING = "price_string";

    private static final String IS_PREMIUM = "is_premium";
    private static final String EVENT_AMOUNT = "event_amount";
    private static final String VIP_AMOUNT = "vip_amount";

    /**
     * Passes a null bundle, so the event carries no parameters.
     */
    public static void logSimpleEvent(FirebaseAnalytics mFirebaseAnalytics, String eventName) {
        mFirebaseAnalytics.logEvent(eventName, null);
    }

    /**
     * These keys are declared between methods but work like the other private parameter keys.
     */
    private static final String AGREED_ON_TRACKING = "agreed_on_tracking";

    private static final String EVENTS_SHARED = "events_shared";

    private static final String DAYS_SINCE_INSTALL = "days_since_install";

    /**
     * The answer string is logged unchanged under the survey event.
     */
    public static void logPrintCalendarSurvey(FirebaseAnalytics mAnalytics, String s) {
        Bundle p = new Bundle();
        p.putString(ANSWER, s);
        mAnalytics.logEvent(EVENT_PRINT_SURVEY_STAGE, p);
    }

    /**
     * Records which follow-up action the card editor was opened with, using the same SEND_ACTION
     * key as the editor events.
     */
    public static void logCardsActivityOpened(FirebaseAnalytics mAnalytics, CardEditorActivity.ActionAfterwards actionAfterwards) {
        Bundle p = new Bundle();
        p.putString(SEND_ACTION, getActionString(actionAfterwards));
        mAnalytics.logEvent(EVENT_CARDS_ACTIVITY_OPENED, p);
    }

    /**
     * null becomes an empty string, so SEND_ACTION always holds a string; otherwise the enum
     * constant's name is logged as written.
     */
    private static String getActionString(CardEditorActivity.ActionAfterwards afterwards) {
        if (afterwards == null) {
            return "";
        }

        return afterwards.name();
    }

    public static void logLockedCardClicked(FirebaseAnalytics mAnalytics, String identifier) {
        Bundle p = new Bundle();
        p.putString(SKU, identifier);
        mAnalytics.logEvent(EVENT_CARDS_LOCKED_CARD_CLICKED, p);
    }

    /**
     * PRICE_STRING joins sku and price, so sku "card_a" with price "1.99" gives "card_a || 1.99".
     */
    public static void logCardPurchased(FirebaseAnalytics mAnalytics, String sku, String price) {
        Bundle p = new Bundle();
        p.putString(SKU, sku);
        p.putString(PRICE_STRING, sku + " || " + price);
        mAnalytics.logEvent(EVENT_CARDS_CARD_PURCHASED, p);
    }

    public static void logRatingEvent(FirebaseAnalytics mAnalytics, String s) {
        Bundle p = new Bundle();
        p.putString(RATING_STRING, s);
        mAnalytics.logEvent(EVENT_RATING_EVENT, p);
    }

    public static void logMenuOpenedEvent(FirebaseAnalytics mAnalytics, String s) {
        Bundle p = new Bundle();
        p.putString(MENU_TRACKING, s);
        mAnalytics.logEvent(EVENT_MENU_OPENED, p);
    }

    public static void logMenuGetPremiumPressedEvent(FirebaseAnalytics mAnalytics, String s) {
        Bundle p = new Bundle();
        p.putString(MENU_TRACKING, s);
        mAnalytics.logEvent(EVENT_MENU_GET_PREMIUM_PRESSED, p);
    }

    public static void logCardEditorOpened(FirebaseAnalytics analytics, String tag, CardEditorActivity.ActionAfterwards actionAfterwards) {
        Bundle p = new Bundle();
        p.putString(SEND_ACTION, getActionString(actionAfterwards));
        p.putString(SKU, tag);
        analytics.logEvent(EVENT_CARD_EDITOR_OPENED, p);
    }

    public static void logCardSent(FirebaseAnalytics analytics, String tag, CardEditorActivity.ActionAfterwards actionAfterwards) {
        Bundle p = new Bundle();
        p.putString(SEND_ACTION, getActionString(actionAfterwards));
        p.putString(SKU, tag);
        analytics.logEvent(EVENT_CARD_EDITOR_CARD_SENT, p);
    }

    /**
     * The boolean is sent as the text "true" or "false", and the event name is a literal rather
     * than one of the constants.
     */
    public static void logTutorialComplete(FirebaseAnalytics mAnalytics, boolean shouldTrack) {
        Bundle p = new Bundle();
        p.putString(AGREED_ON_TRACKING, "" + shouldTrack);
        mAnalytics.logEvent("tutorial_complete", p);
    }

    /**
     * The int count widens to long for putLong.
     */
    public static void logShareBirthdaysSuccessful(FirebaseAnalytics analytics, int amount) {
        Bundle p = new Bundle();
        p.putLong(EVENTS_SHARED, amount);
        analytics.logEvent(EVENT_SHARE_BIRTHDAYS_SUCCESSFUL, p);
    }

    /**
     * source must be non-null, since getName is called on it; the tag gets a "layout_" prefix, so
     * "b" is logged as "layout_b".
     */
    public static void logPremiumDialogOpened(FirebaseAnalytics analytics, PremiumManager.PurchaseSource source, String pricingLayoutTag) {
        LH.log("TRACKING __ dialog opened");
        Bundle p = new Bundle();
        p.putString(PURCHASE_SOURCE, source.getName());
        p.putString(PREMIUM_PRICING_LAYOUT, "layout_" + pricingLayoutTag);
        analytics.logEvent(EVENT_PREMIUM_DIALOG_SHOWN, p);
    }

    /**
     * Uses the same "layout_" prefix as logPremiumDialogOpened, so the two events can be grouped
     * by pricing layout.
     */
    public static void logPremiumDialogProductSelected(FirebaseAnalytics analytics, String product, String pricingLayoutTag) {
        LH.log("TRACKING __ product selected");
        Bundle p = new Bundle();
        p.putString(PRODUCT_TITLE, product);
        p.putString(PREMIUM_PRICING_LAYOUT, "layout_" + pricingLayoutTag);
        analytics.logEvent(EVENT_PREMIUM_DIALOG_USER_SELECTED_DIFFERENT_PRODUCT, p);
    }

    /**
     * The sku goes under the SKU_CATEGORY key here, not under SKU.
     */
    public static void logPremiumDialogUnlockPressed(FirebaseAnalytics analytics, PremiumManager.PurchaseSource source, String sku) {
        LH.log("TRACKING __ unlock pressed");
        Bundle p = new Bundle();
        p.putString(PURCHASE_SOURCE, source.getName());
        p.putString(SKU_CATEGORY, sku);
        analytics.logEvent(EVENT_PREMIUM_DIALOG_BUY_PRESSED, p);
    }

    /**
     * For the two navigation header sources, a dash and the header variant id are added, giving
     * for example the source name, then "-", then the id. Other sources log their name alone. Days
     * since install is sent as a string here.
     */
    public static void logPurchaseSuccessful(FirebaseAnalytics analytics, PremiumManager.PurchaseSource source, String sku) {
        LH.log("TRACKING __ purchase successful");
        Bundle p = new Bundle();

        String source_s = source.getName();
        if (source == PremiumManager.PurchaseSource.MAINSCREEN_NAV_HEADER_BUTTON || source == PremiumManager.PurchaseSource.MAINSCREEN_NAV_HEADER_IMAGE) {
            source_s += "-" + NavigationViewHeaderHelper.getVariantId();
        }

        p.putString(PURCHASE_SOURCE, source_s);
        p.putString(SKU, sku);
        p.putString(DAYS_SINCE_INSTALL, ""+Helper.getDaysSinceInstall());
        analytics.logEvent(EVENT_PURCHASE_SUCCESSFUL, p);
    }

    public static void logCongratulatePressed(FirebaseAnalytics analytics, boolean oneClickActivated) {
        Bundle p = new Bundle();
        p.putString(ONE_CLICK_ACTIVATED, "" + oneClickActivated);
        analytics.logEvent(EVENT_NOTIFICATION_CONGRATULATE_PRESSED, p);
    }

    /**
     * A snapshot of configuration taken when the main activity opens: premium status and event and
     * VIP counts are sent as strings, and days since install as a long under the same key that
     * logPurchaseSuccessful fills with a string.
     */
    public static void logAppConfig(FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putString(IS_PREMIUM, "" + PremiumManager.isPremiumUnlocked());
        // Counts every event in EventListCache at the moment of logging.
        p.putString(EVENT_AMOUNT, "" + EventListCache.instance.getAllEventList().size());
        p.putString(VIP_AMOUNT, "" + EventListCache.instance.getVIPAmount());
        p.putLong(DAYS_SINCE_INSTALL, Helper.getDaysSinceInstall());
        analytics.logEvent(EVENT_MAIN_ACTIVITY_OPENED, p);
    }

    public static void logProfileOpened(FirebaseAnalytics analytics) {
        analytics.logEvent(EVENT_PROFILE_OPENED, null);
    }

    /**
     * The discount identifier is read from PremiumDialog at logging time rather than passed in by
     * the caller.
     */
    public static void logDiscountDialogOpened(FirebaseAnalytics analytics) {
        Bundle p = new Bundle();
        p.putString(DISCOUNT_IDENTIFIER, PremiumDialog.getDiscountTrackingString());
        analytics.logEvent(EVENT_DISCOUNT_DIALOG_SHOWN, p);
    }

    public static void logDiscountDialogBuyPressed(FirebaseAnalytics analytics, String trackingString) {
        Bundle p = new Bundle();
        p.putString(DISCOUNT_IDENTIFIER_BUY, trackingString);
        analytics.logEvent(EVENT_DISCOUNT_DIALOG_BUY, p);
    }

    /**
     * A null analytics instance makes this a no-op; the screen name is tied to the given activity.
     */
    public static void logScreen(FirebaseAnalytics analytics, Activity activity, String screenName) {
        if (analytics == null) {
            return;
        }

        analytics.setCurrentScreen(activity, screenName, null);
    }
}
