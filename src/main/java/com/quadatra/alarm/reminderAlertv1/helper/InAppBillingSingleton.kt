/*
 * Wraps one shared Google Play BillingClient. newInstance builds and connects it once; when setup
 * succeeds it loads prices and then notifies the registered IabHandler. purchaseProduct looks up a
 * single in-app product and passes ready BillingFlowParams to the caller, who launches the flow.
 * Results come back through purchasesUpdatedListener, which acknowledges the purchase, sorts the
 * bought product IDs into the SKU groups and grants entitlements through PremiumManager. Prices
 * are cached in SettingsManager preferences, refreshed at most every 12 hours and read back by the
 * getters. newInstance must run first, because every other billing call does nothing while the
 * client is null.
 */
package com.quadatra.alarm.reminderAlertv1.helper

import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.quadatra.alarm.reminderAlertv1.cards.CardManager
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog
import com.google.common.collect.ImmutableList

object InAppBillingSingleton {
    const val TAG = "InAppBilling"
    private var _billingClient: BillingClient? = null
    val availablePremiumSkus = arrayOf(
        "birthdays_premium_1", "birthdays_premium_2", "birthdays_premium_3",
        "birthdays_premium_4"
    )

    /**
     * isSKUPremium checks against this list, so any ID here counts as a premium purchase,
     * including IDs that are not in availablePremiumSkus.
     */
    val allPremiumSkus = arrayOf(
        "com_quadatra_premium_version",
        "birthdays_premium_1",
        "birthdays_premium_2",
        "birthdays_premium_3",
        "birthdays_premium_4",
        "birthdays_premium_5",
        "birthdays_premium_6",
        "birthdays_premium_7",
        "birthdays_premium_8",
        "birthdays_premium_33off"
    )

    /**
     * isSKUPremiumPlus matches against these IDs; none of them appear in allPremiumSkus, so they
     * are not caught by the premium branch first.
     */
    val availablePremiumPlusSkus = arrayOf(
        "birthdays_premium_plus_0", "birthdays_premium_plus_1", "birthdays_premium_plus_2",
        "birthdays_premium_plus_3"
    )
    /**
     * isSKUAllCards matches against these IDs.
     */
    val availableAllCardsSkus = arrayOf(
        "birthdays_unlock_all_cards_0",
        "birthdays_unlock_all_cards_1",
        "birthdays_unlock_all_cards_2",
        "birthdays_unlock_all_cards_3"
    )

    /**
     * Receives purchase and initialization callbacks. Each newInstance call replaces it, so only
     * the most recent caller is notified.
     */
    var iabHandler: IabHandler? = null
    /**
     * Stores the epoch millis of the last non-empty price load. It is removed when a load returns
     * no products, so the next loadPrices call queries again.
     */
    private const val PRICES_TIMESTAMP = "pricesCheckedTimeStamp"

    /**
     * Price preference keys are the product ID plus a postfix, for example
     * "birthdays_premium_1_priceText" and "birthdays_premium_1_priceValue".
     */
    const val priceTextPostfix = "_priceText"
    const val priceValuePostfix = "_priceValue"

    val billingClient: BillingClient?
        get() = _billingClient

    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                // Only the first purchase in the delivered list is acted on.
                val purchase = purchases[0]
                // Acknowledgement is requested before the purchase state is checked.
                acknowledgePurchase(purchase)
                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                    val skusBought = purchase.products
                    Log.d(TAG, "Purchase successful for SKU: ${purchase.products}")
                    var productPurchased: PremiumDialog.Product? = null
                    // The first matching branch wins and premium is tested first, so a product
                    // list that matches several groups is treated as premium.
                    when {
                        isSKUPremium(skusBought) -> {
                            LH.log("was premium")
                            PremiumManager.activatePremium(true, skusBought[0])
                            productPurchased = PremiumDialog.Product.PREMIUM_ONLY
                        }
                        isSKUAllCards(skusBought) -> {
                            LH.log("was all cards")
                            PremiumManager.activateAllCardsUnlocked(true, skusBought[0])
                            productPurchased = PremiumDialog.Product.CARDS_ONLY
                        }
                        isSKUPremiumPlus(skusBought) -> {
                            LH.log("was premium and cards")
                            PremiumManager.activatePremium(true, skusBought[0])
                            // Premium plus grants both entitlements; here the first argument is
                            // false, unlike the other two calls.
                            PremiumManager.activateAllCardsUnlocked(false, skusBought[0])
                            productPurchased = PremiumDialog.Product.PREMIUM_AND_CARDS
                        }
                    }
                    // productPurchased is still null if no branch matched, and the handler is
                    // called with the first product ID anyway.
                    iabHandler?.handleInAppPurchaseSuccessful(skusBought[0], productPurchased)
                } else if (billingResult.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.d(TAG, "Error: purchasesUpdatedListener")
                }
            }
        }

    /**
     * True when any of the given IDs is in allPremiumSkus; an empty list gives false.
     */
    fun isSKUPremium(skus: List<String>): Boolean {
        return skus.any {
            allPremiumSkus.contains(it)
        }
    }


    fun isSKUAllCards(skus: List<String>): Boolean {
        return skus.any { sku ->
            availableAllCardsSkus.contains(sku)
        }
    }

    fun isSKUPremiumPlus(skus: List<String>): Boolean {
        return skus.any { sku ->
            availablePremiumPlusSkus.contains(sku)
        }
    }

    /**
     * The handler is stored on every call, but the client is built and connected only the first
     * time. Later calls return the existing client without reconnecting, even after a disconnect.
     */
    fun newInstance(context: Context, iabHandler: IabHandler): BillingClient {
        this.iabHandler = iabHandler
        if (_billingClient == null) {
            _billingClient = BillingClient.newBuilder(context)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases() // Enables pending purchases for your app
                .build()

            // Connect to Google Play Billing
            _billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Successfully connected to Google Play Billing")
                        // Prices arrive asynchronously, so they may not be saved yet when the
                        // handler below runs.
                        loadPrices()
                        InAppBillingSingleton.iabHandler?.handleInAppBillingInitialized()
                    } else {
                        Log.e(
                            TAG,
                            "Error ${billingResult.responseCode}: ${billingResult.debugMessage}"
                        )
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.w(TAG, "Disconnected from Google Play Billing")
                }
            })
        }
        // Safe to unwrap here because the block above assigns the client whenever it was null.
        return _billingClient!!
    }

    /**
     * Queries the details of one INAPP product. The callback runs only if at least one detail
     * comes back; if the list is empty or the client is null, nothing happens and the caller is
     * not told.
     */
    fun purchaseProduct(productId: String, onBillingFlowReady: (BillingFlowParams) -> Unit) {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(
                ImmutableList.of(
                    QueryProductDetailsParams.Product.newBuilder().setProductId(productId)
                        .setProductType(BillingClient.ProductType.INAPP).build()
                )
            )
            .build()

        _billingClient?.queryProductDetailsAsync(queryProductDetailsParams) { billingResult,
                                                                              productDetailsList ->
            Log.d(TAG, billingResult.debugMessage)
            Log.d(TAG, productDetailsList.toString())
            if (!productDetailsList.isEmpty()) {
                val productDetails = productDetailsList.first()

                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails).build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList).build()

                onBillingFlowReady(billingFlowParams)
            }
        }
    }

    /**
     * Already acknowledged purchases are skipped, and the acknowledgement result is only logged.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken)
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams.build()) { billingResult ->
                Log.d(TAG, "acknowledgePurchase ${billingResult.debugMessage}")
            }
        }
    }

    /**
     * Builds one request for the current premium, premium plus and all-cards products plus every
     * card SKU from CardManager.
     */
    fun loadPrices() {
        if (loadedPricesInLast12Hours()) return

        val products: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
        val skus = mutableListOf<String>()
        skus.add(PremiumManager.getPremiumProduct())
        skus.add(PremiumManager.getPremiumPlusProduct())
        skus.add(PremiumManager.getAllCardsProduct())
        skus.addAll(CardManager.instance.allCardSkus)


        for (sku in skus) {
            val product = QueryProductDetailsParams.Product.newBuilder().setProductId(sku)
                .setProductType(BillingClient.ProductType.INAPP).build()
            products.add(product)
        }
        val params = QueryProductDetailsParams.newBuilder().setProductList(products).build()

        // The billing result is ignored; only whether the returned list is empty decides between
        // clearing and saving.
        billingClient?.queryProductDetailsAsync(params) { _, productDetailsList ->
            Log.d(TAG, "queryProduct $productDetailsList")
            if (productDetailsList.isEmpty()) {
                SettingsManager.instance.prefs.edit().remove(PRICES_TIMESTAMP).apply()
            } else {
                saveLoadedPrices(productDetailsList)
                SettingsManager.instance.prefs.edit()
                    .putLong(PRICES_TIMESTAMP, System.currentTimeMillis())
                    .apply()
            }
        }
    }

    /**
     * Each product writes its own text and value keys. A later load overwrites those keys but
     * never removes keys for products that are no longer returned.
     */
    private fun saveLoadedPrices(products: List<ProductDetails>) {
        for (skuDetails in products) {
            val productId = skuDetails.productId
            val priceText = skuDetails.oneTimePurchaseOfferDetails?.formattedPrice
            // The micros amount is divided by one million, so 1990000 becomes 1.99. A product
            // without a one-time offer stores 0 as its value and a null text.
            val priceValue: Number =
                skuDetails.oneTimePurchaseOfferDetails?.priceAmountMicros?.div(1000000.0) ?: 0
            Log.d(TAG, "productId: $productId, priceText: $priceText, priceValue: $priceValue")
            LH.log("$productId -- $priceText")
            SettingsManager.instance.prefs.edit()
                .putString("$productId$priceTextPostfix", priceText).apply()
            SettingsManager.instance.prefs.edit()
                .putFloat("$productId$priceValuePostfix", priceValue.toFloat()).apply()
        }
    }

    /**
     * Hours are counted with integer division, so 11 h 59 min gives 11 and counts as recent. A
     * missing timestamp defaults to 0, which makes the gap huge and returns false. A clock set
     * back in time gives a negative gap and returns true.
     */
    private fun loadedPricesInLast12Hours(): Boolean {
        val timePricesChecked = SettingsManager.instance.prefs.getLong(PRICES_TIMESTAMP, 0L)
        return System.currentTimeMillis().minus(timePricesChecked).div(1000).div(60).div(
            60
        ) < 12
    }

    /**
     * Returns an empty string when no price has been saved for the current product.
     */
    fun getPremiumPriceString(): String? {
        return SettingsManager.instance.prefs.getString(
            PremiumManager.getPremiumProduct() + priceTextPostfix,
            ""
        )
    }

    fun getPremiumPlusPriceString(): String? {
        return SettingsManager.instance.prefs.getString(
            PremiumManager.getPremiumPlusProduct() + priceTextPostfix,
            ""
        )
    }

    fun getAllCardsPriceString(): String? {
        return SettingsManager.instance.prefs.getString(
            PremiumManager.getAllCardsProduct() + priceTextPostfix,
            ""
        )
    }

    /**
     * Returns -1 when no price value has been saved for the current product.
     */
    fun getPremiumPrice(): Float {
        return SettingsManager.instance.prefs.getFloat(
            PremiumManager.getPremiumProduct() + priceValuePostfix,
            -1f
        )
    }

    fun getPremiumPlusPrice(): Float {
        return SettingsManager.instance.prefs.getFloat(
            PremiumManager.getPremiumPlusProduct() + priceValuePostfix,
            -1f
        )
    }

    fun getAllCardsPrice(): Float {
        return SettingsManager.instance.prefs.getFloat(
            PremiumManager.getAllCardsProduct() + priceValuePostfix,
            -1f
        )
    }

    fun release() {
    }

}
