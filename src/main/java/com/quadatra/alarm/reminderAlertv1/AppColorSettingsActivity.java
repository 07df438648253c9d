/*
 * Lets the user view, pick and reset the app's general color, which is stored through
 * SettingsManager. onCreate sets up the toolbar, binds the views and shows or hides the premium
 * overlays, and clicks then go through onClick. For premium users onClick opens a color picker;
 * for others it opens the premium dialog. The picker records its ColorType in lastSelection before
 * it is shown, and onColorSelection reads that field back to choose which setting to write and
 * whether to refresh widgets or recolor this screen. Reset deletes the stored color and prompts
 * for a restart into MainActivity.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter;
import com.quadatra.alarm.reminderAlertv1.helper.IabHandler;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.quadatra.alarm.reminderAlertv1.widgets.WidgetManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.rarepebble.colorpicker.ColorPickerView;

/**
 * Implementing IabHandler lets the purchase flow call handleInAppPurchaseSuccessful on this
 * activity.
 */
public class AppColorSettingsActivity extends AppCompatActivity implements View.OnClickListener, IabHandler {

    // firebase analytics
    public static FirebaseAnalytics analytics;

    private Toolbar toolbar;

    /**
     * Set by showColorPickerDialog and read by onColorSelection. It stays null until a picker has
     * opened, so calling onColorSelection before then would throw a NullPointerException at
     * getSetting.
     */
    private ColorType lastSelection;
    private TextView getProBubbleGeneralAppColor;
    private LinearLayout itemGeneralColor;
    private ImageView generalColorValue;
    private ImageView hiderGeneralAppColor;
    private LinearLayout itemGeneralReset;

    /**
     * Ties each color choice to the SettingsManager key that onColorSelection writes.
     */
    private enum ColorType {
        WIDGET_BACKGROUND_COLOR(SettingsManager.Settings.WIDGET_BACKGROUND_COLOR),
        WIDGET_FONT_COLOR(SettingsManager.Settings.WIDGET_FONT_COLOR),
        GENERAL_COLOR(SettingsManager.Settings.GENERAL_COLOR);

        private SettingsManager.Settings setting;

        ColorType(SettingsManager.Settings setting) {
            this.setting = setting;
        }

        public SettingsManager.Settings getSetting() {
            return setting;
        }
    }

    @Override
    public void handleInAppPurchaseSuccessful(String orderProductId, PremiumDialog.Product product) {
        Intent myStartActivity = new Intent(getApplicationContext(), MainActivity.class);
        myStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        myStartActivity.putExtra("proActivated", true);
        startActivity(myStartActivity);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated first, because each initializer looks up views by id.
        setContentView(R.layout.activity_app_color_settings);
        initializeToolbar();
        initializeViews();
        // Has to run after initializeViews, since it uses the hider and bubble views bound there.
        initializePremiumFeatures();

        // initialize firebase analytics
        analytics = FirebaseAnalytics.getInstance(this);
    }

    private void initializeViews() {
        getProBubbleGeneralAppColor = findViewById(R.id.bubble_get_pro_general_app_color);

        // general
        itemGeneralColor = findViewById(R.id.pref_general_color);
        itemGeneralColor.setOnClickListener(this);
        generalColorValue = findViewById(R.id.pref_general_color_value);
        hiderGeneralAppColor = findViewById(R.id.pref_general_color_not_available_hider);

        itemGeneralReset = findViewById(R.id.pref_general_reset);
        itemGeneralReset.setOnClickListener(this);

        String generalColor = SettingsManager.instance.getAppColor();
        // Color.parseColor accepts only #RRGGBB or #AARRGGBB strings and throws
        // IllegalArgumentException on anything else, so the stored app color must use one of those
        // forms.
        generalColorValue.setBackgroundColor(Color.parseColor(generalColor));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // AppColor
            case R.id.pref_general_color:
                // Non-premium users get the premium dialog on its app-color page instead of the
                // picker.
                if (isPremium()) {
                    showColorPickerDialog(ColorType.GENERAL_COLOR);
                } else
                    PremiumManager.showPremiumDialog(this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_APP_COLOR,
                            PremiumManager.PurchaseSource.SETTINGS_GENERAL_APP_COLOR, analytics);
                break;
            case R.id.pref_general_reset:
                appGeneralReset();
                break;

            // This case only fires because initializePremiumFeatures registers this activity as
            // the bubble's listener.
            case R.id.bubble_get_pro_general_app_color:
                PremiumManager.showPremiumDialog(this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_APP_COLOR,
                        PremiumManager.PurchaseSource.SETTINGS_WIDGET_ONLY_VIP, analytics);
                break;
        }
    }

    private void appGeneralReset() {
        // Removes the stored general color and then asks the user to restart, which here is the
        // only way the change is applied.
        SettingsManager.instance.deletePref(SettingsManager.Settings.GENERAL_COLOR);
        restartApp();
    }

    private void restartApp() {

        // show restart dialog
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.settings_app_must_restart_title)
                .setMessage(R.string.settings_app_must_restart_message)
                .setPositiveButton(R.string.dialog_continue, (dialogInterface, i) -> {
                    // Closes this screen and starts MainActivity with CLEAR_TOP. The dialog has no
                    // negative button, so dismissing it leaves this screen open without a restart.
                    finish();
                    Intent myStartActivity = new Intent(getApplicationContext(), MainActivity.class);
                    myStartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myStartActivity);
                })
                .show();
    }

    private void showColorPickerDialog(ColorType colorType) {

        // Stored before the dialog opens, because the positive callback receives only the picked
        // int and not which setting it belongs to.
        lastSelection = colorType;
        String hexColor;
        int title;
        SettingsManager.Settings settings;
        // Picks the settings key and the dialog title. GENERAL_COLOR is the fallback branch, so
        // any other value is treated as the general color.
        if (colorType == ColorType.WIDGET_BACKGROUND_COLOR) {
            settings = SettingsManager.Settings.WIDGET_BACKGROUND_COLOR;
            title = R.string.pref_widget_background_color_title;
        } else if (colorType == ColorType.WIDGET_FONT_COLOR) {
            settings = SettingsManager.Settings.WIDGET_FONT_COLOR;
            title = R.string.pref_widget_font_color_title;
        } else {
            settings = SettingsManager.Settings.GENERAL_COLOR;
            title = R.string.pref_general_color_title;
        }

        // Falls back to the widget background default string when nothing is stored. Either result
        // must parse as a color at the setColor call below.
        hexColor = SettingsManager.instance.getSPref(settings,
                getApplicationContext().getString(R.string.widget_background_default));

        final MaterialDialog colorPicker = new MaterialDialog.Builder(this)
                .title(title)
                .customView(R.layout.color_picker, false)
                .positiveText(R.string.dialog_okay)
                .backgroundColor(Color.parseColor("#808080"))
                .titleColor(Color.parseColor("#FFFFFF"))
                .positiveColor(Color.parseColor("#FFFFFF"))
                .onPositive((dialog, which) -> {
                    // Looks up the picker again inside the callback so it reads the color the user
                    // ended on.
                    ColorPickerView picker = dialog.getCustomView().findViewById(R.id.colorPicker);
                    onColorSelection(picker.getColor());
                })
                .build();

        ColorPickerView picker = colorPicker.getCustomView().findViewById(R.id.colorPicker);

        // Seeds the picker with the current stored color, and showHex(false) hides its hex entry
        // field.
        picker.setColor(Color.parseColor(hexColor));
        picker.showHex(false);

        colorPicker.show();

    }

    public void onColorSelection(int selectedColor) {
        String hexColor;
        // Builds #AARRGGBB from the picked color. For 0x80FF0000, the low 24 bits give "FF0000"
        // and alpha 128 gives "80", so the result is "#80FF0000". For alpha 10, toHexString gives
        // "a", which is padded to "0a". The alpha is lowercase while the RGB part is uppercase,
        // and parseColor accepts both.
        hexColor = String.format("%06X", (0xFFFFFF & selectedColor));
        String opacity = Integer.toHexString(Color.alpha(selectedColor));
        if (opacity.length() < 2)
            opacity = "0" + opacity;

        hexColor = "#" + opacity + hexColor;
        SettingsManager.instance.setPref(lastSelection.getSetting(), hexColor);
        // Widget colors trigger a widget refresh, while the general color refreshes this screen's
        // preview swatch and toolbar.
        if (lastSelection == ColorType.WIDGET_FONT_COLOR || lastSelection == ColorType.WIDGET_BACKGROUND_COLOR) {
            WidgetManager.updateWidgets();
        } else if (lastSelection == ColorType.GENERAL_COLOR) {
            initializeGeneralSection();
        }
    }

    private void initializeGeneralSection() {
        String generalColor = SettingsManager.instance.getAppColor();

        generalColorValue.setBackgroundColor(Color.parseColor(generalColor));

        // Recolors the toolbar right away, so the new color shows without a restart on this
        // screen.
        SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
    }

    private void initializeToolbar() {
        toolbar = findViewById(R.id.toolbarM3);
        toolbar.setTitle(getString(R.string.premium_feature_4_title));

        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar has just run; enabling
        // the home button is what makes onOptionsItemSelected receive android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeToolbarColor();
    }

    private void changeToolbarColor() {
        // If no color is stored, or the stored value equals "#FF5066", the toolbar keeps the
        // styling from the layout.
        String appColor = SettingsManager.instance.getAppColorOrNull();

        if (appColor == null)
            return;

        if (appColor.equals("#FF5066"))
            return;

        if (toolbar != null) {
            SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
        }
    }

    private void initializePremiumFeatures() {
        boolean isPremium = isPremium();
        // Hider overlay and pro bubble are both hidden for premium users and visible otherwise.
        // This is checked only once, in onCreate, so a purchase made here relies on
        // handleInAppPurchaseSuccessful to leave the screen.
        hiderGeneralAppColor.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        getProBubbleGeneralAppColor.setVisibility(isPremium ? View.GONE : View.VISIBLE);

        getProBubbleGeneralAppColor.setOnClickListener(this);
    }

    private boolean isPremium() {
        // have purchased
        return PremiumManager.isPremiumUnlocked();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen instead of navigating up.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
