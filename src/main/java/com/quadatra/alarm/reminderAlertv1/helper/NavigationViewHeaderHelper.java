/*
 * Sets up the navigation drawer header according to whether premium is unlocked. When it is, the
 * buy prompts are hidden and a "pro activated" label is shown. When it is not, the header and its
 * buttons either open the premium dialog or start the purchase flow directly. Every buy tap is
 * first logged to analytics with a label built from a header variant id and the days since
 * install. The variant id is drawn once at random, stored in the shared preferences and reused on
 * every later call.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.NavigationHeaderFeatureAdapter;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.github.demono.AutoScrollViewPager;
import com.google.android.material.navigation.NavigationView;

import java.util.Random;

import me.relex.circleindicator.CircleIndicator;

public class NavigationViewHeaderHelper {
    /**
     * Preference key that holds the persisted header variant id read and written by getVariantId.
     */
    final static String variantSettingsKey = "navigation_view_header_test_id_new";

    /**
     * Entry point for the activity; it currently wires the header through initializeOldNormal
     * only.
     */
    public static void initializeHeader(final NavigationView navigationView, final MainActivity activity) {
        initializeOldNormal(navigationView, activity);
    }

    /**
     * Works on the existing header at index 0 in place and inflates no new layout.
     */
    private static void initializeOldNormal(final NavigationView navigationView, final MainActivity activity) {
        if (PremiumManager.isPremiumUnlocked()) {
            // Premium users see only the activated label; the prompt text and button are hidden.
            navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header).setVisibility(View.GONE);
            navigationView.getHeaderView(0).findViewById(R.id.btn_nav_header).setVisibility(View.GONE);
            navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header_pro_activated).setVisibility(View.VISIBLE);
            // The empty listener still makes the label clickable, so a tap on it does nothing.
            navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header_pro_activated).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //nothing to show here
                }
            });
        } else {
            // The whole header area and the button open the same dialog, but with different
            // purchase sources, so analytics can tell which one was tapped.
            navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackGetPremiumPressed();
                    PremiumManager.showPremiumDialog(activity, PremiumManager.PurchaseSource.MAINSCREEN_NAV_HEADER_IMAGE, MainActivity.analytics);
                }
            });
            navigationView.getHeaderView(0).findViewById(R.id.btn_nav_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackGetPremiumPressed();
                    PremiumManager.showPremiumDialog(activity, PremiumManager.PurchaseSource.MAINSCREEN_NAV_HEADER_BUTTON, MainActivity.analytics);
                }
            });
        }
    }

    /**
     * Same visibility rules as initializeOldNormal, but a tap goes straight to the purchase flow
     * for the premium SKU instead of opening the dialog.
     */
    private static void initializeOldDirectPurchase(final NavigationView navigationView, final MainActivity activity) {
        if (PremiumManager.isPremiumUnlocked()) {
            navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header).setVisibility(View.GONE);
            navigationView.getHeaderView(0).findViewById(R.id.btn_nav_header).setVisibility(View.GONE);
            navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header_pro_activated).setVisibility(View.VISIBLE);
            navigationView.getHeaderView(0).findViewById(R.id.tv_nav_header_pro_activated).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //nothing to show here
                }
            });
        } else {
            navigationView.getHeaderView(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackGetPremiumPressed();
                    startDirectPurchase(activity);
                }
            });
            navigationView.getHeaderView(0).findViewById(R.id.btn_nav_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackGetPremiumPressed();
                    startDirectPurchase(activity);
                }
            });
        }
    }

    /**
     * The analytics instance is assigned to PremiumManager before the flow starts, so
     * PremiumManager holds the activity's instance for the purchase that follows.
     */
    private static void startDirectPurchase(Activity activity) {
        PremiumManager.firebaseAnalytics = MainActivity.analytics;
        PremiumDialog.startPurchaseFlow(activity, PremiumManager.getPremiumSku());
    }

    /**
     * Replaces the header with the nav_header_main_new layout. For non-premium users it shows an
     * auto-scrolling feature pager in which any tap starts the purchase.
     */
    private static void initializeNewSlideShowDirectPurchase(final NavigationView navigationView, final MainActivity activity) {
        // The old header is removed first, so the new layout is not stacked under it.
        navigationView.removeHeaderView(navigationView.getHeaderView(0));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.nav_header_main_new, null);
        navigationView.addHeaderView(view);

        View navHeader = view.findViewById(R.id.nav_header);
        // Top padding equal to the status bar height keeps the header content below the status
        // bar.
        navHeader.setPadding(0, Helper.getStatusBarHeight(activity), 0, 0);

        if (PremiumManager.isPremiumUnlocked()) {
            view.findViewById(R.id.dialog_viewpager).setVisibility(View.GONE);
            view.findViewById(R.id.btn_buy).setVisibility(View.GONE);
            view.findViewById(R.id.tv_nav_header_pro_activated).setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            // With the pager and buy button gone, the header is given a fixed height of 184dp.
            imageParams.height = Helper.dipToPixels(184);
            view.setLayoutParams(imageParams);
        } else {
            final NavigationHeaderFeatureAdapter adapter = new NavigationHeaderFeatureAdapter(activity);
            AutoScrollViewPager pager = view.findViewById(R.id.dialog_viewpager);
            CircleIndicator indicator = view.findViewById(R.id.dialog_viewpager_indicator);
            pager.setAdapter(adapter);
            pager.startAutoScroll();
            // Auto-scroll stops once the user touches the pager, so a manual swipe is not
            // overridden.
            pager.setStopWhenTouch(true);
            indicator.setViewPager(pager);

            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_UP starts the purchase, so the end of any touch on the pager,
                    // including a swipe, counts as a buy tap.
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            trackGetPremiumPressed();
                            startDirectPurchase(activity);
                    }
                    // Returning false leaves the event unconsumed, so the pager still handles
                    // swiping.
                    return false;
                }
            });

            view.findViewById(R.id.btn_buy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackGetPremiumPressed();
                    startDirectPurchase(activity);
                }
            });

            // The backup and Excel bubbles on the activity get the green background and header
            // button text colour, matching the new header's look for non-premium users.
            activity.bubbleBackup.findViewById(R.id.bubble).setBackgroundResource(R.drawable.pro_bubble_green);
            activity.bubbleExcel.findViewById(R.id.bubble).setBackgroundResource(R.drawable.pro_bubble_green);

            TextView textViewBubbleBackup = activity.bubbleBackup.findViewById(R.id.bubble).findViewById(R.id.bubble);
            TextView textViewBubbleExcel = activity.bubbleExcel.findViewById(R.id.bubble).findViewById(R.id.bubble);

            textViewBubbleBackup.setTextColor(ContextCompat.getColor(activity, R.color.navigation_header_button));
            textViewBubbleExcel.setTextColor(ContextCompat.getColor(activity, R.color.navigation_header_button));
        }
    }

    /**
     * Uses the same new layout as the slideshow variant, but without a pager. It shows the prompt
     * text and button, and both open the premium dialog.
     */
    private static void initializeNewNormal(NavigationView navigationView, final MainActivity activity) {
        navigationView.removeHeaderView(navigationView.getHeaderView(0));

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.nav_header_main_new, null);
        navigationView.addHeaderView(view);

        View navHeader = view.findViewById(R.id.nav_header);
        navHeader.setPadding(0, Helper.getStatusBarHeight(activity), 0, 0);

        if (PremiumManager.isPremiumUnlocked()) {
            view.findViewById(R.id.dialog_viewpager).setVisibility(View.GONE);
            view.findViewById(R.id.btn_buy).setVisibility(View.GONE);
            view.findViewById(R.id.tv_nav_header_pro_activated).setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            imageParams.height = Helper.dipToPixels(184);
            view.setLayoutParams(imageParams);
        } else {
            Button buyButton = view.findViewById(R.id.btn_buy);
            // The blue part is hidden, and the button is moved down by a 96dp top margin to sit in
            // the space that is left.
            view.findViewById(R.id.nav_header_blue_part).setVisibility(View.GONE);
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackGetPremiumPressed();
                    PremiumManager.showPremiumDialog(activity, PremiumManager.PurchaseSource.MAINSCREEN_NAV_HEADER_BUTTON, MainActivity.analytics);
                }
            });

            view.findViewById(R.id.tv_nav_header).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_nav_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackGetPremiumPressed();
                    PremiumManager.showPremiumDialog(activity, PremiumManager.PurchaseSource.MAINSCREEN_NAV_HEADER_IMAGE, MainActivity.analytics);
                }
            });

            RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams) buyButton.getLayoutParams();
            buttonParams.topMargin = Helper.dipToPixels(96);
            buyButton.setLayoutParams(buttonParams);

            activity.bubbleBackup.findViewById(R.id.bubble).setBackgroundResource(R.drawable.pro_bubble_green);
            activity.bubbleExcel.findViewById(R.id.bubble).setBackgroundResource(R.drawable.pro_bubble_green);

            TextView textViewBubbleBackup = activity.bubbleBackup.findViewById(R.id.bubble).findViewById(R.id.bubble);
            TextView textViewBubbleExcel = activity.bubbleExcel.findViewById(R.id.bubble).findViewById(R.id.bubble);

            textViewBubbleBackup.setTextColor(ContextCompat.getColor(activity, R.color.navigation_header_button));
            textViewBubbleExcel.setTextColor(ContextCompat.getColor(activity, R.color.navigation_header_button));
        }
    }

    /**
     * Returns the persisted variant id, drawing and storing one on the first call.
     */
    public static int getVariantId() {
        if (!SettingsManager.instance.getPrefs().contains(variantSettingsKey)) {
            // nr is uniform in 1..100: 1–15 gives 10, 16–30 gives 11, 31–65 gives 12 and 66–100
            // gives 13, a 15/15/35/35 percent split. For example, nr = 42 gives 12.
            int nr = new Random().nextInt(100) + 1;

            int variantId;

            if (nr <= 15)
                variantId = 10;
            else if (nr <= 30)
                variantId = 11;
            else if (nr <= 65)
                variantId = 12;
            else
                variantId = 13;

            // commit writes synchronously, so the getInt below reads the value just stored. The
            // default 0 is therefore only returned if that write did not persist.
            SettingsManager.instance.getPrefs().edit().putInt(variantSettingsKey, variantId).commit();
        }

        return SettingsManager.instance.getPrefs().getInt(variantSettingsKey, 0);
    }

    /**
     * Builds a label such as "12-3" for variant 12 and a days-since-install value of 3, logs it,
     * and sends it with the menu premium event.
     */
    private static void trackGetPremiumPressed() {
        String variantFragment = NavigationViewHeaderHelper.getVariantId() + "-" + Helper.getDaysSinceInstall();

        LH.log(variantFragment);

        AnalyticsHelper.logMenuGetPremiumPressedEvent(MainActivity.analytics, variantFragment);
    }
}
