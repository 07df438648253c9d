/*
 * Callback contract through which helpers tell a listener that some operation finished or data is
 * ready, naming which one with a code.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

public interface NotificationRecipient {
    enum NotificationCode {
        PHONE_BOOK_SYNCED,
        EXCEL_IMPORTED,
        VOUCHER_REDEEMED_SUCCESSFUL,
        VOUCHER_REDEEMED_FAILED,
        FACEBOOK_IMPORTED,
        FACEBOOK_PICTURES_IMPORTED,
        LOADING_GIFTS_SUCCESSFUL,
        LOADING_GIFTS_FAILED,
        SCROLL_TO_TOP,
        LOADED_PRODUCT_FOR_CHECKOUT,
        LOADED_PRODUCT_FOR_DISPLAYING,
        USER_CONFIRMED_HE_IS_IN_GERMANY,
        USER_OUTSIDE_GERMANY,
        TOKEN_READY,
        GIFT_CARD_UNLOCKED,
        RINGTONE_SET
    }

    /**
     * Implementations receive one code per call and are expected to branch on it.
     */
    void notifyDataReady(NotificationCode code);
}
