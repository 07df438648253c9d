/*
 * Callback contract for in-app billing: an optional hook for when billing is ready, and a required
 * one with each purchase's receipt and product.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;

public interface IabHandler {

    default void handleInAppBillingInitialized(){
        //does nothing by default
    }

    void handleInAppPurchaseSuccessful(String receipt, PremiumDialog.Product product);
}
