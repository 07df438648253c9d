/*
 * Drives the settings tab of MainActivity and the app colour screen it starts: the zodiac switch,
 * the contacts permission, the premium gate on colour rows, and the colour picker with its reset.
 * openSettingsTab marks today's popup as shown before building MainActivity, then switches the
 * bottom navigation and idles. Each effect is checked on a freshly built EventDetailActivity or
 * MainActivity, which reads the stored preferences when it is created. The picker that premium
 * users get is reached by reflection on the nested ColorType and the private
 * showColorPickerDialog, so renaming either fails at run time with an exception, not at compile
 * time.
 */
package com.quadatra.alarm.reminderAlertv1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.quadatra.alarm.reminderAlertv1.AppColorSettingsActivity;
import com.quadatra.alarm.reminderAlertv1.AppTestBase;
import com.quadatra.alarm.reminderAlertv1.EventDetailActivity;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;
import com.rarepebble.colorpicker.ColorPickerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** J15: the Settings tab; J16: the app colour screen it opens. */
public class SettingsFragmentTest extends AppTestBase {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen's daily upsell popup counts as shown, so it doesn't cover the tab. */
    private MainActivity openSettingsTab() {
        DialogHelper.saveAnyPopUpShownToday();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_settings);
        // Idling lets the tab switch finish so the settings views can be found.
        idle();
        return main;
    }

    /**
     * A new detail activity is built on each call, so the result reflects the preference stored at
     * that moment.
     */
    private int zodiacRowVisibility(int eventId) {
        Intent intent = new Intent(app, EventDetailActivity.class).putExtra("eventId", eventId);
        return Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get()
                .findViewById(R.id.detail_event_zodiac_sign).getVisibility();
    }

    @Test
    public void zodiacSwitchedOffHidesTheSignOnTheDetailScreen() {
        int dora = saveBirthday("Dora", inDays(3, 1990)).getId();
        // Establishes the default: with the zodiac setting untouched, the sign is shown.
        assertEquals(View.VISIBLE, zodiacRowVisibility(dora));

        MainActivity main = openSettingsTab();
        // Clicking the row flips the switch, and it starts on, so one click turns it off.
        main.findViewById(R.id.prefs_zodiac_sign).performClick();

        assertFalse(((MaterialSwitch) main.findViewById(R.id.pref_zodiac_checkbox)).isChecked());
        assertEquals(View.GONE, zodiacRowVisibility(dora));
    }

    @Test
    public void grantingContactsTurnsSuggestionsOn() {
        MainActivity main = openSettingsTab();
        main.findViewById(R.id.pref_suggest_phone_book_contacts).performClick();
        // The same request code, 102, has to be passed back in the result below, because
        // Robolectric shows no permission prompt and the result is delivered by hand.
        assertEquals(102, shadowOf(main).getLastRequestedPermission().requestCode);

        // The shadow grant makes later permission checks pass; the callback that follows mimics
        // the user accepting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(102, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();

        assertTrue(((MaterialSwitch) main.findViewById(R.id.pref_suggest_phone_book_contacts_checkbox)).isChecked());
    }

    private AppColorSettingsActivity openAppColorTile() {
        MainActivity main = openSettingsTab();
        main.findViewById(R.id.pref_tile_app_color).performClick();
        // The tile's click starts the colour screen, and building it from the captured intent
        // keeps any extras.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AppColorSettingsActivity.class, intent).setup().get();
    }

    @Test
    public void freeUsersColourTapOpensThePremiumDialog() {
        AppColorSettingsActivity screen = openAppColorTile();

        // For a free user, tapping the colour row shows the premium dialog instead of the picker.
        screen.findViewById(R.id.pref_general_color).performClick();

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.premium_dialog_title), dialog.getTitleView().getText().toString());
    }

    /**
     * Behind the premium gate: the picker the colour row opens for premium users. It starts half
     * transparent; dragging the square to its top right corner and the alpha bar (just above the
     * 40 dp preview strip) to its right end picks opaque red.
     */
    @Test
    public void savedAppColourColoursTheToolbarAndResetRestoresTheDefault() throws Exception {
        AppColorSettingsActivity screen = openAppColorTile();
        // "$ColorType" is the binary name of the nested type inside AppColorSettingsActivity.
        Class<?> colorType = Class.forName(AppColorSettingsActivity.class.getName() + "$ColorType");
        Field general = colorType.getDeclaredField("GENERAL_COLOR");
        Method showPicker = AppColorSettingsActivity.class.getDeclaredMethod("showColorPickerDialog", colorType);
        // setAccessible lets reflection use the member and method even if they are not public.
        general.setAccessible(true);
        showPicker.setAccessible(true);
        // The enum constant is a static field, so get(null) reads it without an instance.
        showPicker.invoke(screen, general.get(null));

        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Idling lets the dialog lay out the picker, so getWidth and getHeight are not zero.
        idle();
        ColorPickerView colorPicker = picker.getCustomView().findViewById(R.id.colorPicker);
        float dp = colorPicker.getResources().getDisplayMetrics().density;
        int width = colorPicker.getWidth();
        // The drag starts in the middle of the picker 30 dp down and ends at (width, 0).
        drag(colorPicker, width / 2f, 30 * dp, width, 0);
        // The y position lies 78 dp above the bottom of the picker; with density 1 and a height of
        // 400 px, for example, it is 322 px.
        float alphaBarY = colorPicker.getHeight() - (10 + 40 + 12 + 16) * dp;
        drag(colorPicker, width / 2f, alphaBarY, width, alphaBarY);
        picker.getActionButton(DialogAction.POSITIVE).performClick();

        // The stored colour is the opaque-red string, and a new MainActivity paints its toolbar
        // with the matching 0xFFFF0000.
        assertEquals("#ffFF0000", SettingsManager.instance.getAppColor());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0xFFFF0000, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());

        // Emptied so that the next started activity read below is the one the reset starts.
        shadowOf(app).clearNextStartedActivities();
        // Reset asks for confirmation in an AlertDialog, and its positive button applies it.
        screen.findViewById(R.id.pref_general_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Null from getAppColorOrNull means no custom colour is stored. The screen then starts
        // MainActivity again.
        assertNull(SettingsManager.instance.getAppColorOrNull());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Only a down and an up event are sent, with no move in between, so the view sees the start
     * and end points only.
     */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
