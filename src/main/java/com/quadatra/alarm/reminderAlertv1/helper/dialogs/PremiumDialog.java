/*
 * Builds the purchase dialog and turns the user's pick into a Play purchase request. show() works
 * out which products are still buyable, picks the first selection, consumes the one-shot discount
 * flag and wires up the pager, radio buttons and buy button. The per-show fields are then read by
 * those listeners until onDialogClosed clears them. A buy marks the purchase as started before
 * hiding, so closing does not reopen import dialogs, and then passes the product id to
 * startPurchaseFlow. All state lives on one shared instance, so a new show replaces any open
 * dialog.
 */
package com.quadatra.alarm.reminderAlertv1.helper.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter;
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter.PremiumDialogPage;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.InAppBillingSingleton;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import me.relex.circleindicator.CircleIndicator;

/**
 * The purchase dialog: the feature pages of the selected product (PremiumDialogViewPagerAdapter),
 * the products the user can still buy with their prices, and a buy button that starts the Play
 * purchase. Nothing is unlocked here; that happens in InAppBillingSingleton once Play reports the
 * purchase.
 */
public class PremiumDialog {

    /**
     * The one instance. Its fields describe only the dialog currently shown.
     */
    public static PremiumDialog instance = new PremiumDialog();

    /** set by PremiumManager when the discount is due; the next dialog offers it */
    public static boolean nextTimeWithDiscount = false;

    /** the premium product sold at a discount (one of InAppBillingSingleton.allPremiumSkus) */
    private static final String DISCOUNT_PREMIUM_SKU = "birthdays_premium_33off";

    /**
     * Which product the buy button requests. getProductId maps each value to a product id.
     */
    public enum Product {
        PREMIUM_ONLY,
        CARDS_ONLY,
        PREMIUM_AND_CARDS
    }

    /**
     * Non-null only while a dialog is shown. onDialogClosed clears it.
     */
    private MaterialDialog dialog;
    /**
     * Kept until close, so the dismiss path can reopen import dialogs in the same activity.
     */
    private Activity activity;
    private FirebaseAnalytics analytics;
    private PremiumManager.PurchaseSource purchaseSource;
    private Product selectedProduct;
    private boolean withDiscount;
    /**
     * Set when buy is pressed, so the close caused by the purchase does not reopen import dialogs.
     */
    private boolean purchaseStarted;
    /**
     * Read once and reset by onDialogClosed, so the reopen applies to a single close only.
     */
    private boolean openPhonebookPreDialogAfterwards;
    private boolean openFacebookPreDialogAfterwards;

    private ViewPager viewPager;
    private CircleIndicator indicator;

    private PremiumDialog() {
    }

    /**
     * No preferred product is passed, so the page decides the first selection.
     */
    public void show(Activity activity, PremiumDialogPage page, PremiumManager.PurchaseSource purchaseSource) {
        show(activity, page, null, purchaseSource);
    }

    /**
     * @param page    the feature page shown first
     * @param product the product selected first; null picks one that fits the page
     */
    public void show(Activity activity, PremiumDialogPage page, Product product, PremiumManager.PurchaseSource purchaseSource) {
        // The dialog needs a live window, so a missing or finishing activity gets nothing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (dialog != null) {
            // replaced without the follow-up of a closed dialog
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }

        this.activity = activity;
        this.purchaseSource = purchaseSource != null ? purchaseSource : PremiumManager.PurchaseSource.DEFAULT;
        // Reuses the analytics instance that PremiumManager holds, or fetches one for this
        // activity.
        this.analytics = PremiumManager.firebaseAnalytics != null ? PremiumManager.firebaseAnalytics : FirebaseAnalytics.getInstance(activity);
        // Reset on every show, so an earlier dialog's buy cannot suppress this dialog's close
        // handling.
        this.purchaseStarted = false;

        List<Product> products = getBuyableProducts();
        // With premium and all cards unlocked there is nothing to sell. No dialog is built, and
        // any earlier one was already dismissed above.
        if (products.isEmpty()) {
            return;
        }
        selectedProduct = chooseFirstProduct(products, page, product);

        // The discount applies only to premium, so it is dropped when premium is owned. The flag
        // is cleared either way. For example, a pending discount with premium owned gives
        // withDiscount false and uses up the flag.
        withDiscount = nextTimeWithDiscount && products.contains(Product.PREMIUM_ONLY);
        nextTimeWithDiscount = false;

        // The dismiss listener runs on every close, whether cancel, back, buy or hide, and drives
        // onDialogClosed.
        dialog = new MaterialDialog.Builder(activity)
                .title(withDiscount ? R.string.premium_dialog_discount_title : R.string.premium_dialog_title)
                // scrolls on small screens
                .customView(R.layout.premium_dialog, true)
                .negativeText(R.string.dialog_cancel)
                .dismissListener(dialogInterface -> onDialogClosed())
                .build();

        // Order matters here. The pager must exist before initializeProducts, whose listener
        // rebuilds it, and withDiscount must already be set when the price texts are built.
        View view = dialog.getCustomView();
        initializePager(view, page);
        initializeProducts(view, products);
        initializeButtons(view);

        if (withDiscount) {
            // Records that the discount was shown, and when, written synchronously with commit
            // before the dialog appears.
            SettingsManager.instance.getPrefs().edit()
                    .putBoolean("discountShown", true)
                    .putLong("lastTimeDiscountShown", System.currentTimeMillis())
                    .commit();
            AnalyticsHelper.logDiscountDialogOpened(analytics);
        }

        dialog.show();
    }

    public boolean isShown() {
        // True only between show and the dismiss that clears the dialog.
        return dialog != null && dialog.isShowing();
    }

    public void hide() {
        // Dismissing runs onDialogClosed through the dismiss listener.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /** after closing without buying, the phone book import dialog is shown again */
    public void setOpenPhonebookPreDialogAfterwards(boolean openPhonebookPreDialogAfterwards) {
        this.openPhonebookPreDialogAfterwards = openPhonebookPreDialogAfterwards;
    }

    /** after closing without buying, the Facebook import dialog is shown again */
    public void setOpenFacebookPreDialogAfterwards(boolean openFacebookPreDialogAfterwards) {
        this.openFacebookPreDialogAfterwards = openFacebookPreDialogAfterwards;
    }

    /**
     * Tells the discount offers apart in analytics by the discount day the user got.
     */
    public static String getDiscountTrackingString() {
        // For example, discount day 3 gives discount_day_3.
        return "discount_day_" + PremiumManager.getDiscountDay();
    }

    /**
     * Starts the Play purchase of productId. The result arrives in InAppBillingSingleton's purchase
     * listener, which unlocks what was bought.
     */
    public static void startPurchaseFlow(final Activity activity, String productId) {
        if (productId == null || productId.isEmpty()) {
            LH.log("no product to purchase");
            return;
        }
        BillingClient billingClient = InAppBillingSingleton.INSTANCE.getBillingClient();
        // Play cannot start a purchase without a ready billing connection, so the user gets a
        // toast instead of no response.
        if (billingClient == null || !billingClient.isReady()) {
            LH.log("billing not connected, no purchase of " + productId);
            Toast.makeText(activity.getApplicationContext(), R.string.premium_dialog_store_unavailable, Toast.LENGTH_LONG).show();
            return;
        }

        if (activity instanceof MainActivity) {
            // Play's purchase screen pauses the main screen; its next resume only reconnects billing
            MainActivity.Companion.setOpenedBuyingDialogAndNotRefreshTabsAfter(true);
        }
        // The callback's thread is not assumed, so launching the purchase screen is posted to the
        // UI thread.
        InAppBillingSingleton.INSTANCE.purchaseProduct(productId, billingFlowParams -> {
            activity.runOnUiThread(() -> {
                // The client is read again at launch, and a finishing activity gets no purchase
                // screen.
                BillingClient client = InAppBillingSingleton.INSTANCE.getBillingClient();
                if (client != null && !activity.isFinishing()) {
                    client.launchBillingFlow(activity, billingFlowParams);
                }
            });
            // The callback is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
    }

    /**
     * What is already unlocked can't be bought again: with premium only the cards are left, with
     * all cards only premium.
     */
    private static List<Product> getBuyableProducts() {
        // For example, premium owned but cards not gives only CARDS_ONLY. Nothing owned gives
        // premium, bundle and cards in that order. Everything owned gives an empty list.
        boolean premium = PremiumManager.isPremiumUnlocked();
        boolean allCards = PremiumManager.isAllCardsUnlocked();
        List<Product> products = new ArrayList<>();
        if (!premium) {
            products.add(Product.PREMIUM_ONLY);
        }
        if (!premium && !allCards) {
            products.add(Product.PREMIUM_AND_CARDS);
        }
        if (!allCards) {
            products.add(Product.CARDS_ONLY);
        }
        return products;
    }

    private static Product chooseFirstProduct(List<Product> products, PremiumDialogPage page, Product wanted) {
        if (wanted == null) {
            // Without a wish, the greeting cards page suggests the bundle and every other page
            // suggests premium.
            wanted = page == PremiumDialogPage.PAGE_GREETING_CARDS ? Product.PREMIUM_AND_CARDS : Product.PREMIUM_ONLY;
        }
        // A wish that can't be bought falls back to the first buyable product. For example,
        // PREMIUM_AND_CARDS with premium owned gives CARDS_ONLY.
        return products.contains(wanted) ? wanted : products.get(0);
    }

    private void initializePager(View view, PremiumDialogPage page) {
        viewPager = view.findViewById(R.id.premium_dialog_viewpager);
        indicator = view.findViewById(R.id.premium_dialog_indicator);
        // A null page starts on the first feature page.
        showPagesOfSelectedProduct(page != null ? page.getPosition() : 0);
    }

    /**
     * The adapter's pages depend on the product, so it is replaced when the product changes.
     */
    private void showPagesOfSelectedProduct(int position) {
        PremiumDialogViewPagerAdapter adapter = new PremiumDialogViewPagerAdapter(activity, selectedProduct);
        viewPager.setAdapter(adapter);
        // Clamps the wanted page to the new adapter's range, so page 4 with a three-page product
        // shows page 2. Passing false skips the scroll animation.
        viewPager.setCurrentItem(Math.max(0, Math.min(position, adapter.getCount() - 1)), false);
        // Re-attached so the dots follow the new adapter.
        indicator.setViewPager(viewPager);
    }

    private void initializeProducts(View view, List<Product> products) {
        TextView discountText = view.findViewById(R.id.premium_dialog_discount);
        // The discount banner shows only when this show uses the discount.
        discountText.setVisibility(withDiscount ? View.VISIBLE : View.GONE);

        RadioGroup productGroup = view.findViewById(R.id.premium_dialog_products);
        setUpProductButton(view.findViewById(R.id.premium_dialog_product_premium), Product.PREMIUM_ONLY, products,
                R.string.premium_dialog_product_premium, getPremiumPriceString());
        setUpProductButton(view.findViewById(R.id.premium_dialog_product_premium_and_cards), Product.PREMIUM_AND_CARDS, products,
                R.string.premium_dialog_product_premium_and_cards, InAppBillingSingleton.INSTANCE.getPremiumPlusPriceString());
        setUpProductButton(view.findViewById(R.id.premium_dialog_product_cards), Product.CARDS_ONLY, products,
                R.string.premium_dialog_product_cards, InAppBillingSingleton.INSTANCE.getAllCardsPriceString());

        // Set after the buttons are checked, so the initial selection neither logs nor rebuilds
        // the pager.
        productGroup.setOnCheckedChangeListener((group, checkedId) -> {
            Product product = getProductOfButton(checkedId);
            // Ignores unknown ids and re-selection of the current product, so the pager is rebuilt
            // only on a real change.
            if (product == null || product == selectedProduct) {
                return;
            }
            selectedProduct = product;
            AnalyticsHelper.logPremiumDialogProductSelected(analytics, product.name(), PremiumManager.getPricingLayoutIdNew() + "");
            // Keeps the current page index across the switch; showPagesOfSelectedProduct clamps
            // it.
            showPagesOfSelectedProduct(viewPager.getCurrentItem());
        });
    }

    private void setUpProductButton(RadioButton button, Product product, List<Product> products, int nameResId, String price) {
        // Products already owned are hidden, not disabled.
        if (!products.contains(product)) {
            button.setVisibility(View.GONE);
            return;
        }
        String name = activity.getString(nameResId);
        // When no price is known, only the product name is shown.
        button.setText(price == null || price.isEmpty() ? name : activity.getString(R.string.premium_dialog_product_with_price, name, price));
        // Exactly one visible button starts checked: the product chooseFirstProduct picked.
        button.setChecked(product == selectedProduct);
    }

    private static Product getProductOfButton(int buttonId) {
        if (buttonId == R.id.premium_dialog_product_premium) {
            return Product.PREMIUM_ONLY;
        } else if (buttonId == R.id.premium_dialog_product_premium_and_cards) {
            return Product.PREMIUM_AND_CARDS;
        } else if (buttonId == R.id.premium_dialog_product_cards) {
            return Product.CARDS_ONLY;
        }
        return null;
    }

    /** with the discount, the discounted product's price once Play has told it */
    private String getPremiumPriceString() {
        if (withDiscount) {
            // Reads the stored price text of the discount product. When none is stored, the button
            // shows the name alone.
            return SettingsManager.instance.getPrefs().getString(DISCOUNT_PREMIUM_SKU + InAppBillingSingleton.priceTextPostfix, "");
        }
        return InAppBillingSingleton.INSTANCE.getPremiumPriceString();
    }

    private void initializeButtons(View view) {
        Button buyButton = view.findViewById(R.id.premium_dialog_btn_buy);
        FontHelper.setFontToButton(buyButton, "Roboto-Medium.ttf");
        buyButton.setOnClickListener(v -> buySelectedProduct());

        // offered in the dialogs that open by themselves
        TextView noMoreOffers = view.findViewById(R.id.premium_dialog_no_more_offers);
        // Only dialogs that the main screen opened on its own offer the opt-out.
        boolean automatic = purchaseSource == PremiumManager.PurchaseSource.MAINSCREEN_RANDOMLY_SHOWN
                || purchaseSource == PremiumManager.PurchaseSource.MAINSCREEN_DISCOUNT_SHOWN;
        noMoreOffers.setVisibility(automatic ? View.VISIBLE : View.GONE);
        noMoreOffers.setOnClickListener(v -> {
            // Stores the opt-out synchronously, then closes like a cancel, so a pending import
            // dialog still reopens.
            SettingsManager.instance.getPrefs().edit().putBoolean("showNoPurchaseDialogsAnymore", true).commit();
            hide();
        });
    }

    private void buySelectedProduct() {
        String productId = getProductId(selectedProduct);
        AnalyticsHelper.logPremiumDialogUnlockPressed(analytics, purchaseSource, productId);
        // The discount buy event is logged only when the discounted product itself is bought.
        if (withDiscount && selectedProduct == Product.PREMIUM_ONLY) {
            AnalyticsHelper.logDiscountDialogBuyPressed(analytics, getDiscountTrackingString());
        }
        // Must be set before hide, because hide runs onDialogClosed, which checks this flag and
        // clears activity.
        purchaseStarted = true;
        // Kept in a local because onDialogClosed nulls the field during hide.
        Activity purchaseActivity = activity;
        hide();
        startPurchaseFlow(purchaseActivity, productId);
    }

    private String getProductId(Product product) {
        // selectedProduct is set by the time buy can be pressed, because show returns before
        // building when nothing is buyable.
        switch (product) {
            case CARDS_ONLY:
                return PremiumManager.getAllCardsProduct();
            case PREMIUM_AND_CARDS:
                return PremiumManager.getPremiumPlusProduct();
            case PREMIUM_ONLY:
            default:
                // With the discount, the premium choice maps to the discount product instead of
                // the regular premium product.
                return withDiscount ? DISCOUNT_PREMIUM_SKU : PremiumManager.getPremiumProduct();
        }
    }

    /**
     * Closed without buying: the import dialog that led here is shown again.
     */
    private void onDialogClosed() {
        // Copies what the reopen needs, then clears all per-show state, so a dialog opened from
        // here starts clean.
        Activity closedActivity = activity;
        boolean reopenPhonebook = openPhonebookPreDialogAfterwards;
        boolean reopenFacebook = openFacebookPreDialogAfterwards;
        openPhonebookPreDialogAfterwards = false;
        openFacebookPreDialogAfterwards = false;
        dialog = null;
        activity = null;
        viewPager = null;
        indicator = null;

        // Nothing is reopened after a buy or on a finishing activity.
        if (purchaseStarted || closedActivity == null || closedActivity.isFinishing()) {
            return;
        }
        // Phone book wins when both flags are set, and its dialog needs a MainActivity.
        if (reopenPhonebook && closedActivity instanceof MainActivity) {
            ((MainActivity) closedActivity).showPhoneBookImportPreDialog();
        } else if (reopenFacebook) {
            // An existing Facebook dialog is shown again before a new pre-dialog is built.
            if (MainActivity.fbDialog != null) {
                MainActivity.fbDialog.show();
            } else if (closedActivity instanceof MainActivity) {
                ((MainActivity) closedActivity).showFacebookBookImportPreDialog();
            }
        }
    }
}
