/*
 * Pages through the premium upgrade dialog, showing a title, description and image for each
 * PremiumDialogPage. The product chosen in the constructor fixes both the page count and, for
 * CARDS_ONLY, the page content. Pages are picked by each constant's own position field, so
 * positions 0 to 9 give a display order that differs from the declaration order. A position with
 * no matching constant falls back to PAGE_EXCEL.
 */
package com.quadatra.alarm.reminderAlertv1.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;

public class PremiumDialogViewPagerAdapter extends PagerAdapter {

    private Context context;
    /**
     * Decides which pages exist: CARDS_ONLY gives one greeting-cards page, PREMIUM_ONLY drops
     * greeting cards, and any other value shows all of them.
     */
    private PremiumDialog.Product product;

    public PremiumDialogViewPagerAdapter(Context context, PremiumDialog.Product product) {
        this.context = context;
        this.product = product;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ViewGroup layout;
        LayoutInflater inflater = LayoutInflater.from(context);
        layout = (ViewGroup) inflater.inflate(R.layout.dialog_premium_fragment, collection, false);
        // For position 3 this gives PAGE_EXCEL, because its position field is 3.
        PremiumDialogPage pdpage = PremiumDialogPage.getByPosition(position);
        if(product == PremiumDialog.Product.CARDS_ONLY) {
            // With CARDS_ONLY, getCount is 1, and the one page is forced to greeting cards
            // whatever getByPosition returned.
            pdpage = PremiumDialogPage.PAGE_GREETING_CARDS;
        }
        TextView tv_feature_title = (TextView) layout.findViewById(R.id.tv_feature_title);
        TextView tv_feature_description = (TextView) layout.findViewById(R.id.tv_feature_description);
        tv_feature_title.setText(pdpage.getHeadlineResId());
        tv_feature_description.setText(pdpage.getBodyTextResId());
        ImageView imageView = (ImageView) layout.findViewById(R.id.iv_feature_image);
        imageView.setImageResource(pdpage.getImageResId());
        // The title uses the medium face here, unlike the navigation header pages, which use
        // regular for both texts.
        FontHelper.setFontToTextView(tv_feature_title, "Roboto-Medium.ttf");
        FontHelper.setFontToTextView(tv_feature_description, "Roboto-Regular.ttf");
        // The pager keeps only the returned object, so the page is added to the container here.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }


    @Override
    public int getCount() {
        if(PremiumDialog.Product.CARDS_ONLY == product) {
            // Paired with the override in instantiateItem, so the single page shows greeting
            // cards.
            return 1;
        }
        else if(PremiumDialog.Product.PREMIUM_ONLY == product) {
            // Gives 9 pages, positions 0 to 8. PAGE_GREETING_CARDS is excluded only because its
            // position, 9, is the highest; giving another constant position 9 would change which
            // page is dropped.
            return PremiumDialogPage.values().length-1; // without greeting cards
        }
        // All 10 constants, each of positions 0 to 9 used once.
        return PremiumDialogPage.values().length; // for complete dialog
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The object from instantiateItem is the layout itself, so pages match by identity.
        return view == object;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    /**
     * Each constant ties a headline string, a body string and an image to a pager position;
     * NavigationHeaderFeatureAdapter reads the same table.
     */
    public enum PremiumDialogPage {

        /**
         * The last argument is the display position. The declared values 5, 0, 1, 2, 3, 4, 6, 7,
         * 8, 9 cover 0 to 9 once each, so ringtone shows sixth, after past birthdays.
         */
        PAGE_RINGTONE(R.string.premium_feature_1_title, R.string.premium_feature_1_description, R.drawable.pr_sound, 5),
        PAGE_BACKUP(R.string.premium_feature_2_title, R.string.premium_feature_2_description, R.drawable.pr_cloud, 0),
        PAGE_AUTO_IMPORT(R.string.premium_feature_3_title, R.string.premium_feature_3_description, R.drawable.pr_sync, 1),
        PAGE_APP_COLOR(R.string.premium_feature_4_title, R.string.premium_feature_4_description, R.drawable.pr_colour, 2),
        PAGE_EXCEL(R.string.premium_feature_5_title, R.string.premium_feature_5_description, R.drawable.pr_excel, 3),
        PAGE_PAST_BIRTHDAYS(R.string.premium_feature_6_title, R.string.premium_feature_6_description, R.drawable.pr_past, 4),
        PAGE_VIP(R.string.premium_feature_7_title, R.string.premium_feature_7_description, R.drawable.pr_vip, 6),
        PAGE_NOTIFICATION_OFF(R.string.premium_feature_9_title, R.string.premium_feature_9_description, R.drawable.pr_nosound, 7),
        PAGE_AD(R.string.premium_feature_10_title, R.string.premium_feature_10_description, R.drawable.pr_remove_ads, 8),
        PAGE_GREETING_CARDS(R.string.premium_feature_8_title, R.string.premium_feature_8_description, R.drawable.pr_cards, 9);

        private int headlineResId;
        private int bodyTextResId;
        private int imageResId;
        /**
         * The pager index of this page; each position should belong to one constant, or
         * getByPosition returns the first in declaration order.
         */
        private int position;

        private PremiumDialogPage(int headlineResId, int bodyTextResId, int imageResId, int position) {
            this.headlineResId = headlineResId;
            this.bodyTextResId = bodyTextResId;
            this.imageResId = imageResId;
            this.position = position;
        }

        public int getHeadlineResId() {
            return this.headlineResId;
        }
        public int getBodyTextResId() {
            return this.bodyTextResId;
        }
        public int getImageResId() {
            return this.imageResId;
        }
        public int getPosition() {
            return this.position;
        }

        /**
         * Linear scan over the 10 constants, returning the first whose position field equals the
         * argument.
         */
        public static PremiumDialogViewPagerAdapter.PremiumDialogPage getByPosition(int position) {
            for (PremiumDialogViewPagerAdapter.PremiumDialogPage pdpage : PremiumDialogViewPagerAdapter.PremiumDialogPage.values()) {
                if(pdpage.getPosition() == position)
                    return pdpage;
            }
            // Any position with no constant, such as 10 or -1, shows the Excel page.
            return PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_EXCEL;
        }
    }

}
