/*
 * Binds one card template to a list row, showing its preview image, a lock icon and either a Send
 * or a Buy button. The row's adapter must call updateCardTemplate before any click, because
 * onClick reads the bound template. Tapping an unlocked card records it in CardTemplateCache and
 * opens CardEditorActivity. Tapping a locked card shows a preview dialog with a freshly generated
 * card bitmap and a button that starts the all-cards purchase flow. Templates flagged as dump are
 * hidden and ignore clicks, and a gift-card-unlocked notification reapplies the button state.
 */
package com.quadatra.alarm.reminderAlertv1.adapter.viewHolder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.CardEditorActivity;
import com.quadatra.alarm.reminderAlertv1.CardStoreActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.cards.CardGenerator;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplate;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplateCache;
import com.quadatra.alarm.reminderAlertv1.fragments.CardFragment;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.InAppBillingSingleton;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CardsListItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, NotificationRecipient {

    /**
     * Set only by updateCardTemplate and null before the first bind, so every click path relies on
     * binding having happened first.
     */
    private CardTemplate cardTemplate;
    private final Fragment fragment;
    private ImageView cardImageView;
    private Button btnBuy, btnSend;
    private ImageView lockIcon;
    private CardView cardView;
    /**
     * The default of 50 is replaced in the constructor by a fifth of the screen width.
     */
    private int pictureSize = 50;
    private final FirebaseAnalytics analytics;
    /**
     * Holds the bitmap generated for the most recently shown preview dialog; each new dialog
     * overwrites it.
     */
    private Bitmap preview;
    private ImageView previewImageView;

    public CardsListItemViewHolder(View convertView, Fragment fragment) {
        super(convertView);
        this.fragment = fragment;
        initializeViews(convertView);
        // Both buttons and the whole row share one onClick, so tapping Buy or Send acts exactly
        // like tapping the row.
        btnBuy.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        convertView.setOnClickListener(this);
        // The width is divided as a double and then truncated, e.g. 1080 px gives 216.
        pictureSize = (int) (Helper.getScreenWidth(fragment.getActivity()) / 5.0);
        analytics = FirebaseAnalytics.getInstance(fragment.getActivity().getApplicationContext());

    }

    @Override
    public void onClick(View v) {

        // Dump rows are drawn invisible, so a tap on their space must do nothing.
        if (cardTemplate.isDump())
            return;

        if (cardTemplate.isUnlocked())
            startEditor();
        else
            _showCardPreviewDialog();
    }

    private void startEditor() {
        // The editor is started without extras, so the chosen card travels through this shared
        // cache instead.
        CardTemplateCache.instance.lastSelectedCard = cardTemplate.getId();

        // When opened from an event's detail page, the cache keeps that event and its follow-up
        // action; otherwise both are reset for a plain send.
        if (!isFromEventDetailPage()) {
            CardTemplateCache.instance.currentCardEvent = null;
            CardTemplateCache.instance.actionAfterwards = CardEditorActivity.ActionAfterwards.SEND_RATIONAL;
        }

        Intent intent = new Intent(fragment.getActivity(), CardEditorActivity.class);
        fragment.getActivity().startActivity(intent);
        // Finishing the store keeps it off the back stack beneath the editor.
        if (fragment.getActivity() instanceof CardStoreActivity) {
            fragment.getActivity().finish();
        }
    }

    /**
     * The dialog's views are looked up inside the show listener because the AlertDialog content is
     * only inflated once it is shown.
     */
    private void _showCardPreviewDialog() {
        //create dialog
        AlertDialog dialog = new MaterialAlertDialogBuilder(fragment.getContext())
                .setView(R.layout.dialog_card_store_preview)
                .setOnCancelListener((d) -> recyclePreviewDialogBitmap())
                .create();

        dialog.setOnShowListener(dialog1 -> {
            previewImageView = dialog.findViewById(R.id.iv_card_preview);
            // A new card bitmap is rendered from dummy text on every show and kept in the preview
            // field so it can be recycled on cancel.
            preview = CardGenerator.instance.generateCard(fragment.getString(R.string.dialog_card_store_preview_dummy_text), cardTemplate);
            previewImageView.setImageBitmap(preview);
            TextView description = dialog.findViewById(R.id.tv_description);
            // Line breaks are stripped so the description reads as one line.
            description.setText(cardTemplate.getDescription().replace("\n", ""));

            Button btnPayAll = dialog.findViewById(R.id.card_preview_btn);
            btnPayAll.setText(getPreviewDialogAllButtonText());
            // The preview is dismissed before the premium dialog opens, preselected to the
            // cards-only product and tagged with the buy-all-cards source.
            btnPayAll.setOnClickListener(v -> {
                LH.log("buy all pressed");
                dialog.dismiss();
                PremiumManager.showPremiumDialogStartingWithSpecificProduct(fragment.getActivity(), PremiumDialog.Product.CARDS_ONLY, PremiumManager.PurchaseSource.CARD_STORE_BUY_ALL_CARDS, analytics);
            });
        });

        dialog.show();
        // Runs right after show, recording the locked card's SKU.
        AnalyticsHelper.logLockedCardClicked(analytics, cardTemplate.getSku());
    }

    /**
     * Builds the same preview with MaterialDialog, where the custom view exists right after build,
     * so views are filled before show. autoDismiss is off, so the negative handler dismisses the
     * dialog itself.
     */
    private void showCardPreviewDialog() {

        MaterialDialog dialog = new MaterialDialog.Builder(fragment.getActivity())
                .customView(R.layout.dialog_card_store_preview, false)
                .negativeText(getPreviewDialogAllButtonText())
                .onNegative((dialog1, which) -> {
                    LH.log("buy all pressed");
                    dialog1.dismiss();
                    PremiumManager.showPremiumDialogStartingWithSpecificProduct(fragment.getActivity(), PremiumDialog.Product.CARDS_ONLY, PremiumManager.PurchaseSource.CARD_STORE_BUY_ALL_CARDS, analytics);
                })
                .negativeColor(ContextCompat.getColor(fragment.getActivity().getApplicationContext(),
                        R.color.colorAccentHover))
                .autoDismiss(false)
                .cancelListener((d) -> recyclePreviewDialogBitmap())
                .build();

        previewImageView = dialog.getCustomView().findViewById(R.id.iv_card_preview);
        preview = CardGenerator.instance.generateCard(fragment.getString(R.string.dialog_card_store_preview_dummy_text), cardTemplate);
        previewImageView.setImageBitmap(preview);
        TextView description = dialog.getCustomView().findViewById(R.id.tv_description);
        description.setText(cardTemplate.getDescription().replace("\n", ""));


        dialog.show();
        AnalyticsHelper.logLockedCardClicked(analytics, cardTemplate.getSku());
    }

    /**
     * Recycles the bitmap behind the preview image. The cast holds because setImageBitmap installs
     * a BitmapDrawable. The cancel listener calls it, while the buy-all button dismisses the
     * dialog without calling it.
     */
    private void recyclePreviewDialogBitmap() {
        if (previewImageView != null) {
            ((BitmapDrawable) previewImageView.getDrawable()).getBitmap().recycle();
        }
    }

    /**
     * Adapter entry point for every bind and rebind of this holder.
     */
    public void updateCardTemplate(CardTemplate cardTemplate) {
        this.cardTemplate = cardTemplate;
        updateViewForCardTemplate();
    }

    private void updateViewForCardTemplate() {


        // INVISIBLE rather than GONE keeps the row's space in the layout.
        if (cardTemplate.isDump()) {
            btnSend.setVisibility(View.INVISIBLE);
            btnBuy.setVisibility(View.INVISIBLE);
            cardView.setVisibility(View.INVISIBLE);

        }
        else {
            btnSend.setVisibility(View.VISIBLE);
            btnBuy.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.VISIBLE);
        }

        // dummy stop
        if(cardTemplate.isDump())
            return;

        // Order: lock icon and buttons first, then the Picasso image, then the button visibility
        // again through initializeButton.
        toggleLockedState(cardTemplate.isUnlocked());
        loadImage();
        initializeButton();
    }

    private void toggleLockedState(boolean isUnlocked) {

        // For an unlocked card the lock is GONE, Send is VISIBLE and Buy is GONE. A locked card
        // gets the reverse.
        lockIcon.setVisibility(isUnlocked ? View.GONE : View.VISIBLE);
        btnSend.setVisibility(isUnlocked ? View.VISIBLE : View.GONE);
        btnBuy.setVisibility(!isUnlocked ? View.VISIBLE : View.GONE);
    }

    private void initializeButton() {
        if (cardTemplate.isUnlocked()) {
            btnSend.setVisibility(View.VISIBLE);
            btnBuy.setVisibility(View.GONE);
        }
        else {
            btnSend.setVisibility(View.GONE);
            btnBuy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inserts the template's price into the format string when one is available, otherwise uses
     * the plain default label.
     */
    private String getPreviewDialogSingleButtonText() {
        if (cardTemplate.priceAvailable())
            return String.format(fragment.getString(R.string.dialog_card_store_preview_buy_with_price), cardTemplate.getPrice());
        else
            return fragment.getString(R.string.dialog_card_store_preview_buy_default);
    }

    private String getPreviewDialogAllButtonText() {
        // The value -1 marks the all-cards price as unknown, so the label falls back to the text
        // without a price.
        if (InAppBillingSingleton.INSTANCE.getAllCardsPrice() != -1) {
            return String.format(fragment.getString(R.string.dialog_card_store_preview_buy_all_with_price), InAppBillingSingleton.INSTANCE.getAllCardsPriceString());
        } else
            return fragment.getString(R.string.dialog_card_store_preview_buy_all_default);
    }

    private void loadImage() {

        // Loads the template's drawable resource into the row image asynchronously. Both callbacks
        // take no action.
        Picasso.get().load(cardTemplate.getPreviewResId()).into(cardImageView, new Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }


    /**
     * Configures a 500 ms fade from opaque to transparent and a scale from 0.7 to 5 times around
     * the view's centre. It then reapplies the Send/Buy visibility for the current template.
     */
    private void unlockAnimation() {

        LH.log("play unlock animation");

        AlphaAnimation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setFillAfter(true);

        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.7f, 5f, 0.7f, 5f, Animation.RELATIVE_TO_SELF
                , 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500);
        scaleAnimation.setInterpolator(new AccelerateInterpolator());
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });


        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 600);

        initializeButton();
    }

    /**
     * Every id must exist in the row layout, because the constructor attaches listeners to these
     * views right after this call.
     */
    private void initializeViews(View convertView) {
        cardImageView = convertView.findViewById(R.id.iv_card_image);
        btnBuy = convertView.findViewById(R.id.card_list_btn_buy);
        btnSend = convertView.findViewById(R.id.card_list_btn_send);
        cardView = convertView.findViewById(R.id.cardview_card);
        lockIcon = convertView.findViewById(R.id.lock_icon);

    }

    @Override
    public void notifyDataReady(NotificationCode notificationCode) {

        // Only GIFT_CARD_UNLOCKED triggers a reaction; every other code is ignored.
        if (NotificationCode.GIFT_CARD_UNLOCKED == notificationCode) {
            unlockAnimation();
        }
    }

    /**
     * The cast requires the hosting fragment to be a CardFragment; any other host throws
     * ClassCastException on an unlocked-card click.
     */
    private boolean isFromEventDetailPage() {
        return ((CardFragment) fragment).isFromEventDetailPage();
    }
}
