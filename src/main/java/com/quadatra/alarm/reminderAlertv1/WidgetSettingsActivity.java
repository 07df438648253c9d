/*
 * Binds six rows of a settings screen to the widget preferences held by SettingsManager. onResume
 * fills every view from the stored values through showCurrentValues. onClick sends each row to a
 * toggle, the premium dialog, a colour picker or the font-size list. Every write then goes through
 * settingChanged, which redraws this screen and asks WidgetManager to update the widgets.
 * getStoredColor is static, so code outside this screen can read a colour with the same fallback.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.widgets.WidgetManager;
import com.rarepebble.colorpicker.ColorPickerView;

/**
 * Settings of the home-screen widget: avatars, only VIPs (premium), background and font colour
 * and font size. Every change is stored through SettingsManager and redraws the widgets at once.
 */
public class WidgetSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * The widget's defaults; widgets.EventWidgetProvider draws with the same.
     */
    public static final boolean DEFAULT_SHOW_AVATAR = true;
    public static final boolean DEFAULT_ONLY_VIPS = false;
    /**
     * 14 is one of FONT_SIZES, so with nothing stored the font-size list preselects it.
     */
    public static final int DEFAULT_FONT_SIZE = 14;
    /**
     * The font sizes offered, in sp.
     */
    private static final int[] FONT_SIZES = {10, 12, 14, 16, 18, 20, 24};

    /**
     * Handed to the premium dialog together with the purchase source.
     */
    private FirebaseAnalytics analytics;

    /**
     * The item views receive the clicks; the switches, bubble and value views only display, and
     * showCurrentValues sets them from the preferences.
     */
    private View itemShowAvatar;
    private MaterialSwitch switchShowAvatar;
    private View itemOnlyVips;
    private MaterialSwitch switchOnlyVips;
    private TextView getProBubbleOnlyVips;
    private View itemBackgroundColor;
    private ImageView backgroundColorValue;
    private View itemFontColor;
    private ImageView fontColorValue;
    private View itemFontSize;
    private TextView fontSizeValue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);
        analytics = FirebaseAnalytics.getInstance(this);
        initializeToolbar();
        // No values are shown yet: onResume, which always follows onCreate, does that.
        initializeViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Premium may have been bought in the meantime.
        showCurrentValues();
    }

    private void initializeToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.widget_settings_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
    }

    private void initializeViews() {
        itemShowAvatar = findViewById(R.id.widget_settings_show_avatar);
        switchShowAvatar = findViewById(R.id.widget_settings_show_avatar_switch);
        itemOnlyVips = findViewById(R.id.widget_settings_only_vips);
        switchOnlyVips = findViewById(R.id.widget_settings_only_vips_switch);
        getProBubbleOnlyVips = findViewById(R.id.widget_settings_only_vips_get_pro);
        itemBackgroundColor = findViewById(R.id.widget_settings_background_color);
        backgroundColorValue = findViewById(R.id.widget_settings_background_color_value);
        itemFontColor = findViewById(R.id.widget_settings_font_color);
        fontColorValue = findViewById(R.id.widget_settings_font_color_value);
        itemFontSize = findViewById(R.id.widget_settings_font_size);
        fontSizeValue = findViewById(R.id.widget_settings_font_size_value);

        itemShowAvatar.setOnClickListener(this);
        itemOnlyVips.setOnClickListener(this);
        getProBubbleOnlyVips.setOnClickListener(this);
        itemBackgroundColor.setOnClickListener(this);
        itemFontColor.setOnClickListener(this);
        itemFontSize.setOnClickListener(this);
    }

    private void showCurrentValues() {
        // Read once so the switch, its checked state and the bubble all agree.
        boolean isPremium = PremiumManager.isPremiumUnlocked();
        switchShowAvatar.setChecked(SettingsManager.instance.getBPref(SettingsManager.Settings.SHOW_AVATAR_ON_WIDGET, DEFAULT_SHOW_AVATAR));
        // A user without premium sees the switch unchecked even if true is stored; the stored
        // value is left as it is, so it shows again once premium is unlocked.
        switchOnlyVips.setChecked(isPremium && SettingsManager.instance.getBPref(SettingsManager.Settings.ONLY_VIPS_ON_WIDGET, DEFAULT_ONLY_VIPS));
        // Premium users see the switch, everyone else the "get pro" bubble.
        switchOnlyVips.setVisibility(isPremium ? View.VISIBLE : View.GONE);
        getProBubbleOnlyVips.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        // getStoredColor falls back to the default when the stored string does not parse, so a
        // damaged preference cannot make this parseColor throw.
        backgroundColorValue.setBackgroundColor(Color.parseColor(getStoredColor(this, SettingsManager.Settings.WIDGET_BACKGROUND_COLOR)));
        fontColorValue.setBackgroundColor(Color.parseColor(getStoredColor(this, SettingsManager.Settings.WIDGET_FONT_COLOR)));
        // Shows whatever size is stored, even one that is not in FONT_SIZES.
        fontSizeValue.setText(String.valueOf(getFontSize()));
    }

    @Override
    public void onClick(View view) {
        // One listener serves all rows, told apart by identity against the fields set in
        // initializeViews.
        if (view == itemShowAvatar) {
            toggle(SettingsManager.Settings.SHOW_AVATAR_ON_WIDGET, DEFAULT_SHOW_AVATAR);
        } else if (view == itemOnlyVips) {
            // Premium is checked again at click time rather than relying on the visibility set in
            // showCurrentValues.
            if (PremiumManager.isPremiumUnlocked()) {
                toggle(SettingsManager.Settings.ONLY_VIPS_ON_WIDGET, DEFAULT_ONLY_VIPS);
            } else {
                showPremiumDialog();
            }
        } else if (view == getProBubbleOnlyVips) {
            showPremiumDialog();
        } else if (view == itemBackgroundColor) {
            showColorPickerDialog(SettingsManager.Settings.WIDGET_BACKGROUND_COLOR, R.string.pref_widget_background_color_title);
        } else if (view == itemFontColor) {
            showColorPickerDialog(SettingsManager.Settings.WIDGET_FONT_COLOR, R.string.pref_widget_font_color_title);
        } else if (view == itemFontSize) {
            showFontSizeDialog();
        }
    }

    private void showPremiumDialog() {
        PremiumManager.showPremiumDialog(this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_VIP,
                PremiumManager.PurchaseSource.SETTINGS_WIDGET_ONLY_VIP, analytics);
    }

    /**
     * Reads with the same default used for display, so the first click flips what the user sees:
     * with SHOW_AVATAR_ON_WIDGET unset, true is read and false is stored.
     */
    private void toggle(SettingsManager.Settings setting, boolean defaultValue) {
        boolean oldValue = SettingsManager.instance.getBPref(setting, defaultValue);
        SettingsManager.instance.setPref(setting, !oldValue);
        settingChanged();
    }

    /**
     * The stored "#AARRGGBB" string, or the default for that colour.
     */
    public static String getStoredColor(Context context, SettingsManager.Settings setting) {
        // Only the font colour has its own default; any other setting gets the background default.
        int defaultColor = setting == SettingsManager.Settings.WIDGET_FONT_COLOR
                ? R.string.widget_settings_font_color_default
                : R.string.widget_background_default;
        String color = SettingsManager.instance.getSPref(setting, context.getString(defaultColor));
        // The parse result is discarded and only tests the string; a stored value that fails, for
        // example one without the leading #, is logged and replaced by the default.
        try {
            Color.parseColor(color);
            return color;
        } catch (IllegalArgumentException e) {
            LH.log("widget colour unreadable: " + color);
            return context.getString(defaultColor);
        }
    }

    private void showColorPickerDialog(final SettingsManager.Settings setting, int title) {
        // Built but not shown yet, so the picker inside the custom view can be preset below before
        // the user sees it.
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(title)
                .customView(R.layout.color_picker, false)
                .positiveText(R.string.dialog_okay)
                .negativeText(R.string.dialog_cancel)
                .onPositive((d, which) -> {
                    // The picker is looked up again from the dialog passed to the callback, which
                    // holds the colour the user chose.
                    ColorPickerView picker = d.getCustomView().findViewById(R.id.colorPicker);
                    // Stored with alpha, e.g. "#80000000".
                    SettingsManager.instance.setPref(setting, String.format("#%08X", picker.getColor()));
                    settingChanged();
                })
                .build();

        ColorPickerView picker = dialog.getCustomView().findViewById(R.id.colorPicker);
        picker.setColor(Color.parseColor(getStoredColor(this, setting)));
        picker.showHex(true);
        dialog.show();
    }

    private int getFontSize() {
        return SettingsManager.instance.getIPref(SettingsManager.Settings.WIDGET_FONT_SIZE, DEFAULT_FONT_SIZE);
    }

    private void showFontSizeDialog() {
        String[] labels = new String[FONT_SIZES.length];
        // -1 leaves no item checked when the stored size is not one of FONT_SIZES.
        int checked = -1;
        for (int i = 0; i < FONT_SIZES.length; i++) {
            labels[i] = String.valueOf(FONT_SIZES[i]);
            if (FONT_SIZES[i] == getFontSize()) {
                checked = i;
            }
        }

        // There is no OK button: tapping a size saves it, redraws and closes the list, while
        // Cancel only closes it.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.widget_settings_font_size_title)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    SettingsManager.instance.setPref(SettingsManager.Settings.WIDGET_FONT_SIZE, FONT_SIZES[which]);
                    settingChanged();
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    /**
     * Called after every stored change, so this screen and the home-screen widgets show the new
     * value together.
     */
    private void settingChanged() {
        showCurrentValues();
        WidgetManager.updateWidgets();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
