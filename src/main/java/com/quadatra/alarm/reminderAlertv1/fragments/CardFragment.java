/*
 * Shows card templates in a two-column RecyclerView grid, with the list filled by
 * CardsListAdapter, which is handed this fragment. Purchase and price callbacks either refresh the
 * whole grid or unlock a single template. onCreateView inflates the layout, sets the header fonts,
 * builds the grid and obtains the analytics instance that unlockCard later uses. becomeActive
 * schedules a one-time introductory dialog, remembered in shared preferences. The two static flags
 * are shared by every instance, and notForever decides how the next unlock is applied.
 */
package com.quadatra.alarm.reminderAlertv1.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.CardsListAdapter;
import com.quadatra.alarm.reminderAlertv1.cards.CardManager;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplate;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplateCache;
import com.quadatra.alarm.reminderAlertv1.decorations.CardSpacingDecoration;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CardFragment extends Fragment {

    private RecyclerView cardList;
    private LinearLayout wrapper;
    private FirebaseAnalytics analytics;
    /**
     * Public and static, so every instance shares it; onResume resets it to false.
     */
    public static boolean tappedInEditorOnSend;
    /**
     * When true, the next unlockCard only marks the template purchased and logs no purchase event,
     * then clears this flag, so it affects exactly one unlock.
     */
    public static boolean notForever;
    /**
     * Receives GIFT_CARD_UNLOCKED at the end of every unlockCard call; it is used without a null
     * check, so it must be assigned before any unlock.
     */
    public NotificationRecipient itemWithRecentPurchasedCard;
    /**
     * Defaults to false and is changed only through setFromEventDetailPage.
     */
    private boolean isFromEventDetailPage = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // loadViews must run first because it assigns cardList, which initializeCardList
        // configures.
        loadViews(inflater, container);
        initializeCardList();
        // getActivity() is non-null while the view is being created; the instance is kept for the
        // purchase event logged in unlockCard.
        this.analytics = FirebaseAnalytics.getInstance(getActivity().getApplicationContext());
        return wrapper;
    }

    private void loadViews(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment manager attaches the returned wrapper to the
        // container itself.
        wrapper = (LinearLayout) inflater.inflate(R.layout.fragment_card_store, container, false);
        cardList = wrapper.findViewById(R.id.card_list);
        FontHelper.setFontToTextView((TextView) wrapper.findViewById(R.id.headline_1), "Roboto-Medium.ttf");
        FontHelper.setFontToTextView((TextView) wrapper.findViewById(R.id.sub_headline_1), "Roboto-Regular.ttf");
        initializeScrollingBehaviour();
    }

    private void initializeScrollingBehaviour() {
        // do nothing...
    }

    private void showInitialDialog() {
        // The key defaults to false, so a fresh install sees the dialog once.
        boolean initialCardStoreDialogShown = SettingsManager.instance.getPrefs().getBoolean("cardStoreInitialDialogShown", false);
        if(!initialCardStoreDialogShown) {
            CardManager.instance.showInitialCardStoreDialog(getActivity());
            // commit writes synchronously, so a second delayed check that runs right after reads
            // true and does not show the dialog again.
            SettingsManager.instance.getPrefs().edit().putBoolean("cardStoreInitialDialogShown", true).commit();
        }
    }

    private void initializeCardList() {
        // Two columns; each card takes one cell.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this.getContext(), 2);
        this.cardList.setLayoutManager(layoutManager);

        // The dimension resource is converted to pixels before it is passed to the spacing
        // decoration.
        int spacing = getResources().getDimensionPixelSize(R.dimen.spacing);
        this.cardList.addItemDecoration(new CardSpacingDecoration(spacing));

        RecyclerView.Adapter adapter = new CardsListAdapter(this);
        this.cardList.setAdapter(adapter);
    }

    public void startPurchasingCard(String identifier) {
    }

    public void hideHeader() {
    }


    public boolean isFromEventDetailPage() {
        return isFromEventDetailPage;
    }

    public void setFromEventDetailPage(boolean is) {
        isFromEventDetailPage = is;
    }

    /**
     * Takes one of three paths. PREMIUM_ONLY changes nothing. CARDS_ONLY or PREMIUM_AND_CARDS
     * redraws the whole grid so the adapter can show the new unlock state, with no single unlock
     * and no card event. Any other product value looks up the one template for the sku and unlocks
     * it.
     */
    public void handleInAppPurchaseSuccessful(String sku, PremiumDialog.Product product) {
        LH.log("Card Fragment purchased: " + sku);

        if (product == PremiumDialog.Product.PREMIUM_ONLY) {
            return;
        }

        if (product == PremiumDialog.Product.CARDS_ONLY || product == PremiumDialog.Product.PREMIUM_AND_CARDS) {
            this.cardList.getAdapter().notifyDataSetChanged();
            return;
        }

        // The template returned here is passed straight to unlockCard, which dereferences it.
        CardTemplate cardTemplate = CardTemplateCache.instance.getCardTemplateBySku(sku, getContext());
        this.unlockCard(cardTemplate);
    }

    public void unlockCard(CardTemplate cardTemplate) {
        LH.log("unlockCard");

        // For example, with notForever true, the template is only marked purchased, the flag drops
        // to false and no analytics event is sent; the next call takes the permanent unlock branch
        // and logs sku and price.
        if (!notForever) {
            cardTemplate.unlock();
            AnalyticsHelper.logCardPurchased(this.analytics, cardTemplate.getSku(), cardTemplate.getPrice());
        } else {
            notForever = false;
            cardTemplate.setPurchased(true);
        }

        // Both branches reach this line, so the recipient is told of every unlock, permanent or
        // not.
        this.itemWithRecentPurchasedCard.notifyDataReady(NotificationRecipient.NotificationCode.GIFT_CARD_UNLOCKED);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag here means it stays true only until the fragment next resumes.
        if (tappedInEditorOnSend) {
            tappedInEditorOnSend = false;
        }
    }

    public void becomeActive() {
        LH.log("become active");
        // new Handler() binds to the calling thread's Looper, so call this from the main thread.
        // The 800 ms delay postpones the dialog check after the tab becomes active; a fragment
        // detached meanwhile has no activity to show it in.
        new Handler().postDelayed(() -> {
            if (isAdded()) {
                showInitialDialog();
            }
        }, 800);
    }

    /**
     * Prices can arrive before the view or adapter exists; both guards skip the refresh in that
     * case, and the adapter reads prices when it is built later.
     */
    public void notifyPricesReady() {
        if (cardList == null) {
            return;
        }

        if (cardList.getAdapter() == null) {
            return;
        }

        // Redraws every card so the newly loaded prices are shown.
        cardList.getAdapter().notifyDataSetChanged();
    }
}
