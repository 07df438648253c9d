/*
 * Static helpers for an Android app: converting dates to and from yyyy-MM-dd text, window
 * transitions that only run on Lollipop and later, unit conversion and screen measurement, network
 * checks that can show a dialog or toast when offline, and a fade for a scroll-to-top bubble, plus
 * small list and boolean conversions. The only state they share is one date formatter used by both
 * date methods and a lazily cached screen size. createWindowTransitions must run before the
 * activity's content is set, because Android rejects requestFeature once content exists.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.transition.Slide;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class Helper {

    public static final String telegramPackage = "org.telegram.messenger";

    /**
     * One formatter is used both to write and to parse dates, so getSimpleDate output can always
     * be read back by readSimpleDate.
     */
    private static final SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Filled on the first getScreenDimensions call and then returned to every later call,
     * whichever activity is passed.
     */
    private static Pair<Integer, Integer> screenDimensions;

    public static String getSimpleDate(GregorianCalendar gc) {
        return simpleDateformat.format(gc.getTime());
    }

    /**
     * Parsing "2021-03-05" gives 5 March 2021 at local midnight; any input that fails to parse has
     * its exception swallowed, so the calendar keeps the current date and time.
     */
    public static GregorianCalendar readSimpleDate(String input) {
        GregorianCalendar gc = (GregorianCalendar) GregorianCalendar.getInstance();
        try {
            gc.setTime(simpleDateformat.parse(input));
        } catch (Exception e) {
        }
        return gc;
    }

    /**
     * On Lollipop and later, finishAfterTransition lets the exit transition play before the
     * activity closes.
     */
    public static void finishActivity(Activity activity) {
        if (AndroidVersionHelper.supportsLollipop()) {
            activity.finishAfterTransition();
        } else {
            activity.finish();
        }
    }

    public static void createWindowTransitions(Activity activity) {
        if (AndroidVersionHelper.supportsLollipop()) {
            createWindowTransitionsLollipop(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void createWindowTransitionsLollipop(Activity activity) {
        activity.getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        // A single 200 ms slide from the right edge serves as both the enter and the exit
        // transition.
        Slide mSlide = new Slide();
        mSlide.setDuration(200);
        mSlide.setSlideEdge(Gravity.RIGHT);
        activity.getWindow().setEnterTransition(mSlide);
        activity.getWindow().setExitTransition(mSlide);
    }

    public static void addTransitionNameIfSupported(View view, String name) {
        if (AndroidVersionHelper.supportsLollipop()) {
            addTransitionName(view, name);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void addTransitionName(View view, String name) {
        view.setTransitionName(name);
    }

    /**
     * Keys are matched case-sensitively, so "Home" or any unknown key gets the "other" label; a
     * null key throws because equals is called on it.
     */
    public static String getPhoneNumberTypeFromCode(String typeKey, Context context) {
        if (typeKey.equals("home")) {
            return context.getString(R.string.detail_contact_number_type_home);
        }
        if (typeKey.equals("work")) {
            return context.getString(R.string.detail_contact_number_type_work);
        }

        if (typeKey.equals("mobile")) {
            return context.getString(R.string.detail_contact_number_type_mobile);
        }

        return context.getString(R.string.detail_contact_number_type_other);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The result scales with the display density, e.g. 16 dip at density 2.0 gives 32.0 px.
     */
    public static float dipToPixels(final Context context, final float dipValue) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    /**
     * Uses the application context, so it needs no caller context; the cast drops the fraction,
     * e.g. 10.5 dip at density 1.5 is 15.75, returned as 15.
     */
    public static int dipToPixels(final float dipValue) {
        final Context context = MyApplication.applicationContext;
        return (int) dipToPixels(context, dipValue);
    }


    /**
     * The size measured on the first call is kept for every later call, so a later rotation or
     * window change is not reflected.
     */
    public static Pair<Integer, Integer> getScreenDimensions(Activity activity) {
        if (screenDimensions == null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenDimensions = Pair.create(size.x, size.y);
        }
        return screenDimensions;
    }

    public static Spanned fromHtml(String html) {
        // Newlines become <br /> first, because HTML rendering would otherwise collapse them into
        // spaces.
        return Html.fromHtml(html.replace("\n", "<br />"), Html.FROM_HTML_MODE_COMPACT);
    }


    /**
     * The dialog appears only when offline, dialog is true and activity is non-null; the
     * availability result is returned either way.
     */
    public static boolean isNetworkAvailableIfNotShowDialog(Context context, boolean dialog, Activity activity) {
        boolean isAvailable = isNetworkAvailable(context);
        if (!isAvailable && dialog && activity != null) {
            DialogHelper.showNoInternetConnectionDialog(activity);
        }
        return isAvailable;
    }

    public static boolean isNetworkAvailableIfNotShowToast(Activity activity) {
        boolean isAvailable = isNetworkAvailable(activity);
        // A null activity already yields false from isNetworkAvailable, and this check then skips
        // the toast.
        if (!isAvailable && activity != null) {
            int duration = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(activity, activity.getString(R.string.toast_no_internet), duration);
            toast.show();
        }
        return isAvailable;
    }

    public static boolean isNetworkAvailable(Context context) {
        if (context == null) return false;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Strips every double and single quote, e.g. He said "it's" becomes He said its; null is
     * returned unchanged.
     */
    public static String escapeString(String input) {
        if (input == null) return input;
        String temp = input;
        temp = temp.replaceAll("\"", "");
        temp = temp.replace("'", "");
        return temp;
    }

    /**
     * Compares only the year, month and day fields, so the time of day is ignored; each field is
     * read in its own calendar's time zone.
     */
    public static boolean doDatesMatch(GregorianCalendar contact, GregorianCalendar event) {
        return contact.get(Calendar.YEAR) == event.get(Calendar.YEAR) && contact.get(Calendar.MONTH) == event.get(Calendar.MONTH) && contact.get(Calendar.DATE) == event.get(Calendar.DATE);
    }

    /**
     * Reflects on the static fields of R.drawable, so the argument passed to getInt is ignored; an
     * unknown name returns null instead of throwing.
     */
    public static Integer getDrawableResIdByName(String resName) {
        Class res = R.drawable.class;
        try {
            Field field = res.getDeclaredField(resName);
            return field.getInt(field);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Fades in from 0 to 1 or out from 1 to 0 over 200 ms; the visibility changes right after the
     * animation starts.
     */
    public static void toggleScrollBubble(final View bubbleView, boolean show) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        if (!show) {
            anim = new AlphaAnimation(1.0f, 0.0f);
        }

        anim.setDuration(200);
        anim.setInterpolator(new AccelerateInterpolator());
        bubbleView.startAnimation(anim);
        bubbleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    public static void handleScrollToTopBubbleToggling(ScrollToTopBubble bubble, int scrollOffset) {
        //if scrolling beyond the top we show the bubble
        if (scrollOffset < 0) {
            // Toggling only when the visibility really changes keeps each scroll event from
            // restarting the fade; a view that is INVISIBLE is left as it is.
            if (bubble.getScrollToTopBubbleView().getVisibility() == View.GONE) {
                toggleScrollBubble(bubble.getScrollToTopBubbleView(), true);
            }
            //otherwise a visible bubble gets hidden
        } else if (scrollOffset >= 0) {
            if (bubble.getScrollToTopBubbleView().getVisibility() == View.VISIBLE) {
                toggleScrollBubble(bubble.getScrollToTopBubbleView(), false);
            }
        }
    }

    /**
     * Boxes the elements in their original order; a null array throws.
     */
    public static List<Integer> intArrayToList(int[] array){
        List<Integer> list = new ArrayList<>();
        for (int i : array){
            list.add(i);
        }
        return list;
    }

    /**
     * Each element is unboxed, so a null entry in the list throws.
     */
    public static int[] intListToArray(List<Integer> list){
        int[] intArray = new int[list.size()];
        for (int i = 0; i < list.size(); i++){
            intArray[i] = list.get(i);
        }
        return intArray;
    }

    /**
     * Unlike getScreenDimensions, this measures again on every call.
     */
    public static int getScreenWidth(final Activity activity){
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    public static int getDaysSinceInstall() {
        try {
            PackageInfo packageInfo = MyApplication.applicationContext.getPackageManager().getPackageInfo("com.quadatra.alarm.reminderAlertv1", 0);
            // firstInstallTime is in milliseconds and 86400000 ms is one day, so 36 hours gives
            // 1.5, truncated to 1; if the package lookup fails, the method returns -1.
            float diffInDays = (System.currentTimeMillis() - packageInfo.firstInstallTime) / 86400000f;
            return (int) diffInDays;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void openPlayStorePage(Activity activity){
        // The market: scheme opens the app's own store listing in whichever app handles that URI.
        final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.quadatra.alarm.reminderAlertv1"));
        activity.startActivity(playStoreIntent);
    }

    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            // The lookup is used only for its exception: NameNotFoundException means the package
            // is absent.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void darkenStatusBar(Activity activity, int color) {
        // The status bar gets the darker shade of the given color that ColorHelper computes.
        activity.getWindow().setStatusBarColor(ColorHelper.darkenColor(color));
    }

    public static int getStatusBarHeight(Activity activity) {
        int result = 0;
        // getIdentifier returns 0 when the platform dimen is not found, which leaves the height at
        // 0.
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static int booleanToInt(boolean value){
        return value ? 1 : 0;
    }

    /**
     * Any nonzero value counts as true, so 2 becomes true and then 1 through booleanToInt.
     */
    public static boolean intToBoolean(int value){
        return value != 0;
    }

}
