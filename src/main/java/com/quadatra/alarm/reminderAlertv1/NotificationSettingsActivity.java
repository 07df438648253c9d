/*
 * Settings screen for event reminder notifications: it reads boolean, string and int-array
 * preferences from SettingsManager into switches, checkboxes and text views, and writes each
 * change back when a row is tapped. onCreate sets up the toolbar, binds views and only then fills
 * them, because initializePrefs writes into the bound views. initializeNotificationSection is the
 * shared refresh step: it rereads every stored value and ends in disableItemsIfDeactivated, which
 * masks the dependent rows while the master notifier is off. Saving a reminder time or pre-warning
 * intervals restarts the notification service through NotificationHelper. Rows for premium
 * features open the premium dialog unless PremiumManager reports them unlocked, and the custom
 * sound row goes through the system ringtone picker, whose result is stored and shown here.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.IabHandler;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.RingtoneHelper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.quadatra.alarm.reminderAlertv1.notification.NotificationHelper;
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A single onClick handles every registered row by view id, notifyDataReady receives
 * NotificationRecipient events, and handleInAppPurchaseSuccessful receives IabHandler purchase
 * results.
 */
public class NotificationSettingsActivity extends PermissionManagementActivity implements View.OnClickListener, NotificationRecipient, IabHandler {

    private LinearLayout itemNotifierActivated;
    private MaterialSwitch checkBoxNotifierActivated;
    private LinearLayout itemNotifierTime;
    private MaterialSwitch checkBoxExtraReliableNotificationActivated;
    private LinearLayout itemExtraReliableNotificationActivated;
    private TextView notifierTimeValue;
    private TextView preWarnIntervalValue;
    private MaterialSwitch checkBoxNotifyVipOnly;
    /**
     * The hider image views are switched between GONE and VISIBLE by toggleNotificationSettings;
     * each one is VISIBLE while its row is inactive.
     */
    private ImageView hiderReminderTime;
    private ImageView hiderPreWarnInterval;
    private ImageView hiderPreWarnOnlyVip;
    private ImageView hiderPlaySound;
    private ImageView hiderOneTapCongratulation;
    private ImageView hiderCustomSound;
    private TextView getProBubblePrewarn;
    private ImageView hiderCustomSoundOnlyVipNotAvailable;
    private TextView getProBubbleCustomSound;
    private LinearLayout itemPreWarnInterval;
    private LinearLayout itemPreWarnOnlyVip;
    private CheckBox checkBoxPlaySound;
    private LinearLayout itemPlaySound;
    private LinearLayout itemOneTapCongratulation;
    private LinearLayout itemSamsungSmartManager;
    private LinearLayout itemCustomSound;
    private TextView customSoundName;
    private Toolbar toolbar;

    /**
     * Static, so every onCreate overwrites the single shared instance; it is passed on to
     * PremiumManager and NotificationHelper calls.
     */
    public static FirebaseAnalytics analytics;
    private ImageView hiderPreWarnOnlyVipNotAvailable;
    private MaterialSwitch checkBoxOneClickCongratulation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        // The order matters: initializePrefs writes into the views that initializeViews binds, so
        // swapping these two calls would leave those fields null.
        initializeToolbar();
        initializeViews();
        initializePrefs();

        analytics = FirebaseAnalytics.getInstance(this);
        // Inherited from PermissionManagementActivity; the permissionsGranted callback at the end
        // of this class takes no action.
        checkIfShouldRequestNotificationPermission();
    }

    /**
     * Only the row layouts get this activity as click listener, so a tap anywhere on a row flips
     * the stored preference and the switch is then set from the stored value. The two get-pro
     * bubbles are registered later, in initializePremiumFeatures.
     */
    private void initializeViews() {
        itemNotifierActivated = findViewById(R.id.prefs_event_notifier_activated);
        itemNotifierActivated.setOnClickListener(this);
        checkBoxNotifierActivated = findViewById(R.id.prefs_event_notifier_activated_checkbox);
        itemNotifierTime = findViewById(R.id.prefs_event_notifier_time_item);
        itemNotifierTime.setOnClickListener(this);
        checkBoxExtraReliableNotificationActivated = findViewById(R.id.prefs_event_permanent_notification_activated_checkbox);
        itemExtraReliableNotificationActivated = findViewById(R.id.prefs_event_permanent_notification_activated);
        itemExtraReliableNotificationActivated.setOnClickListener(this);
        notifierTimeValue = findViewById(R.id.prefs_event_notifier_time_value);
        preWarnIntervalValue = findViewById(R.id.pref_event_pre_warning_interval_value);
        checkBoxNotifyVipOnly = findViewById(R.id.pref_event_pre_warning_only_vip_checkbox);
        checkBoxPlaySound = findViewById(R.id.prefs_event_play_sound_checkbox);
        customSoundName = findViewById(R.id.prefs_event_custom_sound_value);
        checkBoxOneClickCongratulation = findViewById(R.id.pref_one_click_congratulation_checkbox);

        itemPreWarnInterval = findViewById(R.id.pref_event_pre_warning_interval_item);
        itemPreWarnInterval.setOnClickListener(this);
        itemPreWarnOnlyVip = findViewById(R.id.pref_event_pre_warning_only_vip);
        itemPreWarnOnlyVip.setOnClickListener(this);
        itemPlaySound = findViewById(R.id.prefs_event_play_sound);
        itemPlaySound.setOnClickListener(this);
        itemOneTapCongratulation = findViewById(R.id.prefs_one_tap_congratulation);
        itemOneTapCongratulation.setOnClickListener(this);
        hiderReminderTime = findViewById(R.id.prefs_event_notifier_time_hider);
        hiderPreWarnInterval = findViewById(R.id.pref_event_pre_warning_interval_hider);
        hiderPreWarnOnlyVip = findViewById(R.id.pref_event_pre_warning_only_vip_hider);
        hiderPlaySound = findViewById(R.id.prefs_event_play_sound_hider);
        hiderOneTapCongratulation = findViewById(R.id.prefs_event_one_tap_congratulation_hider);
        hiderCustomSound = findViewById(R.id.prefs_event_custom_sound_hider);
        getProBubblePrewarn = findViewById(R.id.bubble_get_pro_prewarn);
        hiderCustomSoundOnlyVipNotAvailable = findViewById(R.id.prefs_event_custom_sound_premium_hider);
        getProBubbleCustomSound = findViewById(R.id.bubble_get_pro_custom_sound);
        itemSamsungSmartManager = findViewById(R.id.prefs_samsung_smartmanager_hint);
        itemSamsungSmartManager.setOnClickListener(this);
        itemCustomSound = findViewById(R.id.prefs_event_custom_sound_item);
        itemCustomSound.setOnClickListener(this);
        hiderPreWarnOnlyVipNotAvailable = findViewById(R.id.pref_event_pre_warning_only_vip_not_available_hider);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bubble_get_pro_custom_sound:
                PremiumManager.showPremiumDialog(this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_RINGTONE, PremiumManager.PurchaseSource.SETTINGS_NOTIFICATIONS_PREWARN_ONLY_VIP, analytics);
                break;
            case R.id.bubble_get_pro_prewarn:
                PremiumManager.showPremiumDialog(this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_VIP, PremiumManager.PurchaseSource.SETTINGS_NOTIFICATIONS_PREWARN_ONLY_VIP, analytics);
                break;
            case R.id.pref_event_pre_warning_interval_item:
                showPreWarnIntervalChooser();
                break;
            case R.id.pref_event_pre_warning_only_vip:
                // VIP-only toggles with default false, the same default
                // initializeNotificationSection uses when it reads this key.
                if (isPremium()) {
                    toggleMaterialSwitchPreference(SettingsManager.Settings.EVENT_PRE_WARNING_ONLY_VIP, checkBoxNotifyVipOnly, false);
                } else {
                    PremiumManager.showPremiumDialog(this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_VIP, PremiumManager.PurchaseSource.SETTINGS_NOTIFICATIONS_PREWARN_ONLY_VIP, analytics);
                }
                break;
            case R.id.prefs_event_custom_sound_item:
                if (isPremium()) {
                    openRingtonePicker();
                } else {
                    PremiumManager.showPremiumDialog(this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_RINGTONE, PremiumManager.PurchaseSource.SETTINGS_PREWARN_ONLY_VIP, analytics);
                }
                break;
            case R.id.prefs_event_notifier_activated:
                // The two-argument overload uses default true, matching isNotifierActivated;
                // afterwards the service is restarted with the same arguments the pre-warning save
                // uses.
                toggleMaterialSwitchPreference(SettingsManager.Settings.EVENT_NOTIFIER_ACTIVATED, checkBoxNotifierActivated);
                NotificationHelper.startNotificationService(0, true);
                break;
            case R.id.prefs_event_notifier_time_item:
                showMaterialTimePickerDialog();
                break;
            case R.id.prefs_event_permanent_notification_activated:
                toggleMaterialSwitchPreference(SettingsManager.Settings.EVENT_PERMANENT_NOTIFICATION_ACTIVATED, checkBoxExtraReliableNotificationActivated, false);
                // The switch was just set to the new stored value, so isChecked() passes on the
                // state after the toggle.
                NotificationHelper.togglePermanentNotification(getApplicationContext(), checkBoxExtraReliableNotificationActivated.isChecked(), analytics);
                break;
            case R.id.prefs_event_play_sound:
                // Default true here matches the default initializeNotificationSection reads for
                // play-sound.
                toggleCheckboxPreference(SettingsManager.Settings.NOTIFICATION_PLAY_SOUND, checkBoxPlaySound);
                break;
            case R.id.prefs_one_tap_congratulation:
                toggleMaterialSwitchPreference(SettingsManager.Settings.ONE_CLICK_NOTIFICATION_ACTIVATED, checkBoxOneClickCongratulation, false);
                break;
        }
    }

    private void initializePrefs() {
        initializeNotificationSection();
        initializePremiumFeatures();
    }

    /**
     * When RingtoneHelper has no stored selection, the picker is preselected with the system
     * default notification sound.
     */
    private void openRingtonePicker() {
        Uri currentTone = RingtoneHelper.instance.getSelectedRingtoneUri();
        if (currentTone == null) {
            currentTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // All three calls write the same extra key and Intent extras keep the last value written,
        // so the picker receives TYPE_NOTIFICATION.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select alarm sound");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, currentTone);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        // The picked sound comes back in ringtoneActivityLauncher's callback.
        ringtoneActivityLauncher.launch(intent);
    }

    /**
     * Displays the premium related settings option and sets up OnClickListener
     */
    private void initializePremiumFeatures() {
        // Premium state is read once, so each visibility below reflects the state at the time of
        // this call. The bubbles get their listener even when hidden, and a hidden view receives
        // no taps.
        boolean isPremium = isPremium();
        checkBoxNotifyVipOnly.setVisibility(isPremium ? View.VISIBLE : View.GONE);
        getProBubblePrewarn.setVisibility(!isPremium ? View.VISIBLE : View.GONE);
        hiderPreWarnOnlyVipNotAvailable.setVisibility(!isPremium ? View.VISIBLE : View.GONE);
        getProBubblePrewarn.setOnClickListener(this);

        hiderCustomSoundOnlyVipNotAvailable.setVisibility(!isPremium ? View.VISIBLE : View.GONE);
        getProBubbleCustomSound.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        getProBubbleCustomSound.setOnClickListener(this);
    }

    /**
     * Created lazily and cached by getTimePickerDialog, so repeated opens reuse one dialog
     * instance.
     */
    private TimePickerDialog timePickerDialog;

    private void showTimePickerDialog() {
        getTimePickerDialog().show(getSupportFragmentManager(), TIMEPICKER_TAG);
    }

    private final String TIMEPICKER_TAG = "timePicker";

    /**
     * The picker always opens at 08:00 in 24-hour mode and does not start from the stored time.
     */
    private void showMaterialTimePickerDialog() {

        // Time picker settings
        MaterialTimePicker materialTimePicker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setHour(8)
                .setMinute(0)
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                .build();
        materialTimePicker.show(getSupportFragmentManager(), "TIMEPICKER_TAG");
        materialTimePicker.addOnPositiveButtonClickListener(v -> {
            // Hour and minute are joined without zero-padding, so 8:05 is stored as "8", the
            // divider, "5"; initializeNotificationSection reads both parts back with
            // Integer.parseInt, so the missing padding does no harm.
            String time = materialTimePicker.getHour() + NotificationHelper.hourMinutesDivider + materialTimePicker.getMinute();
            SettingsManager.instance.setPref(SettingsManager.Settings.EVENT_NOTIFIER_TIME, time);
            initializeNotificationSection();
            // The second argument tells the service whether the new time is still ahead today, as
            // decided by timeIsInFuture.
            NotificationHelper.startNotificationService(0, timeIsInFuture(materialTimePicker.getHour(), materialTimePicker.getMinute()));
        });

    }

    private boolean isPremium() {
        return PremiumManager.isPremiumUnlocked();
    }

    /**
     * The working list starts with the stored intervals that match a resource value and is then
     * edited as boxes are ticked, so only values from the resource array can reach the save.
     */
    private void showPreWarnIntervalChooser() {
        final ArrayList<Integer> preWarningIntervalList = new ArrayList<>();
        // the indices must be matched to the values of the array pref_event_pre_warning_interval_values!
        boolean[] indicesIsActive = getIndicesForPreWarnIntervalChooser();
        for (int i = 0; i < indicesIsActive.length; i++) {
            if (indicesIsActive[i]) {
                // Index i is valid for the values array because the boolean array has one entry
                // per resource value.
                int value = getResources().getIntArray(R.array.pref_event_pre_warning_interval_values)[i];
                preWarningIntervalList.add(value);
            }
        }

        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.pref_event_pre_warning_interval_title)
                .setMultiChoiceItems(R.array.pref_event_pre_warning_interval_entries, getIndicesForPreWarnIntervalChooser(), (dialog, which, isChecked) -> {
                    if (isChecked) {
                        // A newly ticked value is appended, so the saved order is the order of
                        // ticking, not the order of the resource array.
                        preWarningIntervalList.add(getResources().getIntArray(R.array.pref_event_pre_warning_interval_values)[which]);
                    } else {
                        // Integer.valueOf makes this remove(Object), which removes by value; a
                        // plain int would call remove(int) and treat the value as a list index.
                        preWarningIntervalList.remove(Integer.valueOf(getResources().getIntArray(R.array.pref_event_pre_warning_interval_values)[which]));
                    }
                })
                .setPositiveButton(R.string.dialog_save, (dialog, which) -> {
                    // Nothing chosen is stored as noPreWarnValue; "" would read back as the default.
                    if (preWarningIntervalList.isEmpty()) preWarningIntervalList.add(SettingsManager.noPreWarnValue);
                    // setIArrayPref takes an Integer[], so the list is copied element by element.
                    Integer[] preWarningIntervalArray = new Integer[preWarningIntervalList.size()];
                    for (int i = 0; i < preWarningIntervalList.size(); i++) {
                        preWarningIntervalArray[i] = preWarningIntervalList.get(i);
                    }
                    SettingsManager.instance.setIArrayPref(SettingsManager.Settings.EVENT_PRE_WARNING_INTERVAL, preWarningIntervalArray);
                    initializeNotificationSection();
                    NotificationHelper.startNotificationService(0, true);
                    dialog.dismiss();
                })
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * For each resource value, the result holds true if any stored interval equals it. For
     * example, if the resource values were 1, 2, 3 and the stored intervals {3}, the result would
     * be false, false, true.
     */
    private boolean[] getIndicesForPreWarnIntervalChooser() {
        int[] preWarnIntervalsInt = getPreWarnIntervals();
        int[] intervalValues = getResources().getIntArray(R.array.pref_event_pre_warning_interval_values);
        ArrayList<Boolean> listIsActive = new ArrayList<>();
        for (int j = 0; j < intervalValues.length; j++) {
            boolean active = false;
            for (int aPreWarnIntervalsInt : preWarnIntervalsInt) {
                if (intervalValues[j] == aPreWarnIntervalsInt) {
                    active = true;
                    listIsActive.add(true);
                }
            }
            if (!active) {
                listIsActive.add(false);
            }
        }

        boolean[] indicesIsActive = new boolean[listIsActive.size()];
        for (int i = 0; i < listIsActive.size(); i++) {
            indicesIsActive[i] = listIsActive.get(i);
        }
        return indicesIsActive;
    }

    /**
     * The callback mirrors the material picker: it stores hour, divider and minute, refreshes the
     * screen, and restarts the service. The dialog opens at 8:00, and 24-hour mode follows the
     * device setting.
     */
    private TimePickerDialog getTimePickerDialog() {
        if (timePickerDialog == null) {
            timePickerDialog = TimePickerDialog.newInstance((view, hourOfDay, minute, second) -> {
                String time = hourOfDay + NotificationHelper.hourMinutesDivider + minute;
                SettingsManager.instance.setPref(SettingsManager.Settings.EVENT_NOTIFIER_TIME, time);
                initializeNotificationSection();
                NotificationHelper.startNotificationService(0, timeIsInFuture(hourOfDay, minute));
            }, 8, 0, DateFormat.is24HourFormat(this));
            timePickerDialog.setAccentColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
        }
        return timePickerDialog;
    }

    /**
     * Only hour and minute of the current time are compared. At 14:30, 14:45 gives true, while
     * 14:30 and 9:00 both give false, because an equal minute does not count as future.
     */
    private boolean timeIsInFuture(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();

        return calendar.get(Calendar.HOUR_OF_DAY) < hour || (calendar.get(Calendar.HOUR_OF_DAY) == hour && calendar.get(Calendar.MINUTE) < minute);
    }

    private void initializeNotificationSection() {
        boolean enableNotificationsPermanentFlag = isPermanentNotificationActivated();
        checkBoxExtraReliableNotificationActivated.setChecked(enableNotificationsPermanentFlag);
        // This method only ever makes the permanent-notification row visible and never hides it
        // again.
        if (SettingsManager.wasReminderOffOneTime()) {
            itemExtraReliableNotificationActivated.setVisibility(View.VISIBLE);
            findViewById(R.id.permanent_notification_divider).setVisibility(View.VISIBLE);
        }

        boolean notifierActivated = isNotifierActivated();
        checkBoxNotifierActivated.setChecked(notifierActivated);

        String notifierTime = SettingsManager.instance.getSPref(SettingsManager.Settings.EVENT_NOTIFIER_TIME, NotificationHelper.defaultTimeString);
        Calendar notificationTime = Calendar.getInstance();
        // The stored string is split on the divider into hour [0] and minute [1]; a stored value
        // without the divider would make index [1] throw.
        notificationTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(notifierTime.split(NotificationHelper.hourMinutesDivider)[0]));
        notificationTime.set(Calendar.MINUTE, Integer.parseInt(notifierTime.split(NotificationHelper.hourMinutesDivider)[1]));
        // Only the hour and minute fields are replaced, so the formatted text depends only on the
        // stored time and the time_format resource.
        notifierTimeValue.setText(DateFormatHelper.formatDate(notificationTime, getString(R.string.time_format)));

        int[] preWarnIntervals = getPreWarnIntervals();
        String intervalsString = getPreWarnIntervalValues(preWarnIntervals);
        preWarnIntervalValue.setText(intervalsString);

        boolean preWarnVipOnly = SettingsManager.instance.getBPref(SettingsManager.Settings.EVENT_PRE_WARNING_ONLY_VIP, false);
        checkBoxNotifyVipOnly.setChecked(preWarnVipOnly);

        boolean preWarnPlaySound = SettingsManager.instance.getBPref(SettingsManager.Settings.NOTIFICATION_PLAY_SOUND, true);
        checkBoxPlaySound.setChecked(preWarnPlaySound);

        refreshCustomRingtoneNameField();

        boolean oneClickCongratulation = SettingsManager.instance.getBPref(SettingsManager.Settings.ONE_CLICK_NOTIFICATION_ACTIVATED, false);
        checkBoxOneClickCongratulation.setChecked(oneClickCongratulation);

        // Runs last so that the masking reflects the master switch value just loaded.
        disableItemsIfDeactivated();
    }

    @Override
    public void notifyDataReady(NotificationCode code) {
        // Other notification codes are ignored here.
        if (NotificationCode.RINGTONE_SET == code) {
            refreshCustomRingtoneNameField();
        }
    }

    /**
     * When no ringtone is selected or its title is empty, the previous text stays in place. Any
     * exception is logged to Crashlytics and not rethrown, so the screen still opens.
     */
    private void refreshCustomRingtoneNameField() {
        try {
            Ringtone ringtone = RingtoneHelper.instance.getSelectedRingtone(getApplicationContext());
            if (ringtone != null) {
                String name = ringtone.getTitle(getApplicationContext());
                if (name != null && !name.isEmpty()) {
                    customSoundName.setText(name);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("refreshCustomRingtoneNameField: " + e);
        }
    }

    /**
     * When nothing is stored, NotificationHelper.defaultPreWarningInterval is used.
     */
    private int[] getPreWarnIntervals() {
        return SettingsManager.instance.getIArrayPref(SettingsManager.Settings.EVENT_PRE_WARNING_INTERVAL, NotificationHelper.defaultPreWarningInterval);
    }

    private boolean isPermanentNotificationActivated() {
        return SettingsManager.instance.getBPref(SettingsManager.Settings.EVENT_PERMANENT_NOTIFICATION_ACTIVATED, false);
    }

    private String getPreWarnIntervalValues(int[] preWarnIntervals) {
        // Only the first element is checked for the none value; the save path in
        // showPreWarnIntervalChooser never stores an empty list, because it inserts noPreWarnValue
        // when nothing is ticked.
        if (preWarnIntervals != null && SettingsManager.noPreWarnValue != preWarnIntervals[0]) {
            Map<Integer, Integer> conversionMap = new HashMap<>();
            // the key is the pre-warning interval value which is saved in settings
            // the value is the key for a matching entry in the list R.array.pref_event_pre_warning_interval_entries
            conversionMap.put(1, 0);
            // These entries map stored values 1, 2, 3, 4, 7, 14 and 28 to entry indices 0 to 6;
            // any other stored value is skipped.
            conversionMap.put(2, 1);
            conversionMap.put(3, 2);
            conversionMap.put(4, 3);
            conversionMap.put(7, 4);
            conversionMap.put(14, 5);
            conversionMap.put(28, 6);
            ArrayList<String> entriesList = new ArrayList<>();
            // Labels follow the stored order. For stored intervals {7, 1}, the text is entries[4],
            // then ", ", then entries[0].
            for (int preWarnInterval : preWarnIntervals) {
                if (conversionMap.containsKey(preWarnInterval)) {
                    entriesList.add(getResources().getStringArray(R.array.pref_event_pre_warning_interval_entries)[conversionMap.get(preWarnInterval)]);
                }
            }
            return TextUtils.join(", ", entriesList.toArray());
        }
        return getResources().getString(R.string.pref_event_pre_warning_interval_off);
    }

    private void toggleCheckboxPreference(SettingsManager.Settings key, CheckBox checkBox) {
        toggleCheckboxPreference(key, checkBox, true);
    }

    private void toggleMaterialSwitchPreference(SettingsManager.Settings key, MaterialSwitch checkBox) {
        toggleMaterialSwitchPreference(key, checkBox, true);
    }

    /**
     * The new value is the negation of the stored value, not of the view's state, so the view is
     * always brought back in line with storage. The mask is then reapplied, because the toggled
     * key may be the master notifier.
     */
    private void toggleCheckboxPreference(SettingsManager.Settings key, CheckBox checkBox, boolean defaultValue) {
        boolean previousValue = SettingsManager.instance.getBPref(key, defaultValue);
        SettingsManager.instance.setPref(key, !previousValue);
        checkBox.setChecked(!previousValue);

        disableItemsIfDeactivated();
    }

    private void toggleMaterialSwitchPreference(SettingsManager.Settings key, MaterialSwitch switchView, boolean defaultValue) {
        boolean previousValue = SettingsManager.instance.getBPref(key, defaultValue);
        SettingsManager.instance.setPref(key, !previousValue);
        switchView.setChecked(!previousValue);

        disableItemsIfDeactivated();
    }

    private void disableItemsIfDeactivated() {
        boolean shouldActivateOptions = isNotifierActivated();
        toggleNotificationSettings(shouldActivateOptions);
    }

    private boolean isNotifierActivated() {
        return SettingsManager.instance.getBPref(SettingsManager.Settings.EVENT_NOTIFIER_ACTIVATED, true);
    }

    /**
     * Clickability and hider visibility always change together, so an inactive row is both masked
     * and ignores taps. The master and permanent-notification rows are never touched here.
     */
    private void toggleNotificationSettings(boolean shouldActivateOptions) {
        itemNotifierTime.setClickable(shouldActivateOptions);
        itemPreWarnInterval.setClickable(shouldActivateOptions);
        itemPreWarnOnlyVip.setClickable(shouldActivateOptions);
        itemPlaySound.setClickable(shouldActivateOptions);
        itemOneTapCongratulation.setClickable(shouldActivateOptions);

        hiderReminderTime.setVisibility(shouldActivateOptions ? View.GONE : View.VISIBLE);
        hiderPreWarnInterval.setVisibility(shouldActivateOptions ? View.GONE : View.VISIBLE);
        hiderPreWarnOnlyVip.setVisibility(shouldActivateOptions ? View.GONE : View.VISIBLE);
        hiderPlaySound.setVisibility(shouldActivateOptions ? View.GONE : View.VISIBLE);
        hiderOneTapCongratulation.setVisibility(shouldActivateOptions ? View.GONE : View.VISIBLE);
        // The VIP-only row additionally needs a non-null interval array, and this overrides the
        // values set for it a few lines above.
        boolean activatePrewarn = getPreWarnIntervals() != null && shouldActivateOptions;
        itemPreWarnOnlyVip.setClickable(activatePrewarn);
        hiderPreWarnOnlyVip.setVisibility(activatePrewarn ? View.GONE : View.VISIBLE);

        // For custom sound, only its hider is toggled; the clickability of itemCustomSound itself
        // is left unchanged.
        hiderCustomSound.setClickable(shouldActivateOptions);
        hiderCustomSound.setVisibility(shouldActivateOptions ? View.GONE : View.VISIBLE);
    }

    private void initializeToolbar() {
        toolbar = findViewById(R.id.toolbarM3);
        toolbar.setTitle(getString(R.string.toolbar_title_notifications));
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run, so these
        // two calls must stay in this order.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        changeToolbarColor();
    }

    private void changeToolbarColor() {
        String savedColor = SettingsManager.instance.getAppColorOrNull();
        // The toolbar keeps its layout colour when no colour is saved or when the saved colour is
        // "#FF5066"; only other saved colours are applied.
        if (savedColor == null) {
            return;
        }
        if (savedColor.equals("#FF5066"))
            return;

        if (toolbar != null) {
            SettingsManager.instance.colorActivityWithAppColor(this, toolbar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registered as a field initializer, so registration happens when the activity is constructed,
     * before it is started, as registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> ringtoneActivityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (uri != null) {
                        // The URI is written straight under the "customNotificationSound" key.
                        // commit() writes synchronously, so the refresh that follows reads the new
                        // value.
                        SettingsManager.instance.getPrefs().edit().putString("customNotificationSound", uri.toString()).commit();
                        refreshCustomRingtoneNameField();
                    }
                }
            });

    @Override
    public void handleInAppPurchaseSuccessful(String productId, PremiumDialog.Product selectedProduct) {
        // After a purchase, FLAG_ACTIVITY_CLEAR_TOP returns to MainActivity with proActivated set,
        // clearing any activities above it in the task, and this screen finishes.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("proActivated", true);
        startActivity(intent);
        finish();
    }

    @Override
    protected void permissionsGranted(int requestCode) {

    }
}
