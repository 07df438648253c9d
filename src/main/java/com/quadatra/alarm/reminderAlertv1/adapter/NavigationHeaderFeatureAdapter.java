/*
 * Pages through the premium feature descriptions inside the navigation header, one page per
 * PremiumDialogPage constant. Each page is inflated on request, filled from the constant whose own
 * position field equals the pager position, added to the container and returned. The returned
 * layout serves as the page key, which is why isViewFromObject compares by identity.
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

public class NavigationHeaderFeatureAdapter extends PagerAdapter {


    private Context context;

    public NavigationHeaderFeatureAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        ViewGroup layout;
        LayoutInflater inflater = LayoutInflater.from(context);
        layout = (ViewGroup) inflater.inflate(R.layout.navigation_header_feature_fragment, collection, false);
        // Lookup goes by each constant's position field, not its declaration order: pager position
        // 0 gives PAGE_BACKUP, not PAGE_RINGTONE.
        PremiumDialogViewPagerAdapter.PremiumDialogPage pdpage = PremiumDialogViewPagerAdapter.PremiumDialogPage.getByPosition(position);
        TextView tv_feature_title = layout.findViewById(R.id.tv_feature_title);
        TextView tv_feature_description = layout.findViewById(R.id.tv_feature_description);
        tv_feature_title.setText(pdpage.getHeadlineResId());
        tv_feature_description.setText(pdpage.getBodyTextResId());
        ImageView imageView = layout.findViewById(R.id.iv_feature_image);
        imageView.setImageResource(pdpage.getImageResId());
        // Both texts use the regular face here, while the premium dialog pages use medium for the
        // title.
        FontHelper.setFontToTextView(tv_feature_title, "Roboto-Regular.ttf");
        FontHelper.setFontToTextView(tv_feature_description, "Roboto-Regular.ttf");
        // The page must be added to the container here; the pager only receives the returned
        // object.
        collection.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        // Removes the layout that instantiateItem added, using the object that method returned.
        collection.removeView((View) view);
    }


    @Override
    public int getCount() {
        // One page per constant, so pager positions 0 to 9 each reach a constant through
        // getByPosition.
        return PremiumDialogViewPagerAdapter.PremiumDialogPage.values().length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated layout itself, so identity is the page match.
        return view == object;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

}
