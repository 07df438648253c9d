/*
 * Central access to the app's SharedPreferences. A single instance holds the default preferences
 * once initialize has been called, and typed getters and setters read or write values by either a
 * raw string key or a Settings constant. A Settings constant carries a string resource id, and its
 * real key name is looked up in the app's resources on every call. Each write in this class is
 * committed synchronously. Integer arrays are stored as one string joined by "#", and the app
 * color falls back to a fixed default when unset.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;

import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class SettingsManager {
    public static final SettingsManager instance = new SettingsManager();
    private final String ARRAY_DIVIDER = "#";
    /**
     * Null until initialize runs. Every instance accessor dereferences it, so initialize has to
     * come before any read or write.
     */
    private SharedPreferences prefs;
    public static final String defaultColorPrimary = "#FF5066";
    public static int noPreWarnValue = -1000;

    public static final String LAST_REMINDER_CHECK = "last_reminder_check";
    public static final String ANALYTICS_RATIONAL_SHOWN = "analytics_rational_shown";
    public static final String REMINDER_HAS_BEEN_OFF = "reminder_has_been_off_date";
    public static final String MISSED_ONE_BIRTHDAY = "missed_one_birthday_date";

    private SettingsManager() {

    }

    /**
     * Only the presence of the key is checked; the date stored under it is not read here.
     */
    public static boolean wasReminderOffOneTime() {
        return instance.getPrefs().contains(SettingsManager.REMINDER_HAS_BEEN_OFF);
    }

    /**
     * Stores today's date, formatted by DateFormatHelper, under REMINDER_HAS_BEEN_OFF. A repeated
     * call overwrites the earlier date.
     */
    public static void saveReminderWasOneTimeOff() {
        instance.getPrefs().edit().putString(SettingsManager.REMINDER_HAS_BEEN_OFF, DateFormatHelper.formatDateDefault(Calendar.getInstance())).commit();
    }

    public void initialize() {
        prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.applicationContext);
    }

    /**
     * Returns the previous value and sets a missing or false key to true. A one-time action gated
     * on this method therefore sees false on the first call and true on every later call.
     */
    public boolean checkAndAfterwardsSetToTrue(String key) {
        boolean was = prefs.getBoolean(key, false);

        if (was == false) {
            prefs.edit().putBoolean(key, true).commit();
        }

        return was;
    }

    /**
     * Overloads come in pairs. A Settings constant resolves its key through getName, while a
     * String is used as the key directly. Both pass the default through when the key is absent.
     */
    public boolean getBPref(SettingsManager.Settings key, boolean def) {
        return prefs.getBoolean(key.getName(), def);
    }

    public boolean getBPref(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public long getLPref(SettingsManager.Settings key, long def) {
        return prefs.getLong(key.getName(), def);
    }

    public String getSPref(SettingsManager.Settings key, String def) {
        return prefs.getString(key.getName(), def);
    }

    public long getLPref(String key, long def) {
        return prefs.getLong(key, def);
    }

    public String getSPref(String key, String def) {
        return prefs.getString(key, def);
    }

    public int getIPref(SettingsManager.Settings key, int def) {
        return prefs.getInt(key.getName(), def);
    }

    /**
     * Outcomes are as follows. A missing key gives def, and a stored string read as null gives
     * null. Any parse or type failure gives def through the catch, for example an empty string,
     * since it splits to one empty piece that Integer.parseInt rejects. As a worked case,
     * "3#10#-1" yields {3, 10, -1}.
     */
    public int[] getIArrayPref(SettingsManager.Settings key, int[] def) {
        try {
            if (!prefs.contains(key.getName())) {
                return def;
            } else if (prefs.getString(key.getName(), null) == null) {
                return null;
            }

            String[] values = prefs.getString(key.getName(), "").split(ARRAY_DIVIDER);
            int[] valuesAsInt = new int[values.length];
            for (int i = 0; i < valuesAsInt.length; i++) {
                valuesAsInt[i] = Integer.parseInt(values[i]);
            }
            return valuesAsInt;
        } catch (Exception ex) {
            return def;
        }
    }

    /**
     * Elements must not be null, because each one is unboxed for Integer.toString. The string uses
     * the same "#" divider that getIArrayPref splits on, so {1, 2, 30} is stored as "1#2#30". An
     * empty array stores "", which getIArrayPref reads back as its default.
     */
    public void setIArrayPref(SettingsManager.Settings key, Integer[] values) {
        if (values == null) {
            prefs.edit().putString(key.getName(), null).commit();
        } else {
            List<String> stringList = new ArrayList<String>(values.length);
            for (Integer i : values) {
                stringList.add(Integer.toString(i));
            }
            prefs.edit().putString(key.getName(), TextUtils.join(ARRAY_DIVIDER, stringList)).commit();
        }
    }

    public void setPref(SettingsManager.Settings key, boolean value) {
        prefs.edit().putBoolean(key.getName(), value).commit();
    }

    public void setPref(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public void setPref(SettingsManager.Settings key, long value) {
        prefs.edit().putLong(key.getName(), value).commit();
    }

    public void setPref(SettingsManager.Settings key, int value) {
        prefs.edit().putInt(key.getName(), value).commit();
    }

    public void setPref(SettingsManager.Settings key, String value) {
        prefs.edit().putString(key.getName(), value).commit();
    }

    public void setPref(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void setPref(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    public void deletePref(SettingsManager.Settings key) {
        prefs.edit().remove(key.getName()).commit();
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns the stored GENERAL_COLOR string, or defaultColorPrimary when none is stored.
     */
    public String getAppColor() {
        String color = getAppColorOrNull();

        if (color == null) {
            return defaultColorPrimary;
        }

        return color;
    }

    public String getAppColorOrNull() {
        return SettingsManager.instance.getSPref(SettingsManager.Settings.GENERAL_COLOR, null);
    }

    /**
     * The color string goes through Color.parseColor, which throws on text it cannot parse, so a
     * stored color has to be in a format that method accepts.
     */
    public void colorActivityWithAppColor(Activity activity, Toolbar toolbar) {
        ColorHelper.colorActivityAndStatuBar(activity, toolbar, Color.parseColor(SettingsManager.instance.getAppColor()));
    }

    /**
     * Each constant stores a string resource id, not the key text itself. The key text therefore
     * lives in resources, and MyApplication.applicationContext must be set before any lookup.
     */
    public enum Settings {
        EVENT_PERMANENT_NOTIFICATION_ACTIVATED(R.string.pref_event_permanent_notification_activated),
        EVENT_NOTIFIER_ACTIVATED(R.string.pref_event_notifier_activated),
        EVENT_NOTIFIER_TIME(R.string.pref_event_notifier_time),
        EVENT_PRE_WARNING_ONLY_VIP(R.string.pref_event_pre_warning_only_vip),
        EVENT_PRE_WARNING_INTERVAL(R.string.pref_event_pre_warning_interval),
        NOTIFICATION_PLAY_SOUND(R.string.pref_notification_play_sound),
        ONE_CLICK_NOTIFICATION_ACTIVATED(R.string.pref_one_click_congratulation_activated),
        SUGGEST_FROM_PHONE_BOOK(R.string.pref_suggest_phone_book_contacts),
        SHOW_AVATAR_ON_WIDGET(R.string.pref_widget_show_avatar),
        ONLY_VIPS_ON_WIDGET(R.string.pref_widget_only_vips),
        WIDGET_BACKGROUND_COLOR(R.string.pref_widget_background_color),
        WIDGET_FONT_COLOR(R.string.pref_widget_font_color),
        WIDGET_FONT_SIZE(R.string.pref_widget_font_size),
        GENERAL_COLOR(R.string.pref_general_color),
        LAST_NOTIFICATION_CHECK(R.string.pref_last_notification_check),
        PREMIUM_ACTIVATED(R.string.pref_pro_activated),
        ALL_CARDS_ACTIVATED(R.string.pref_all_cards_activated),
        TUTORIAL_SHOWN(R.string.pref_tutorial_shown),
        EVENT_LIST_FAB_HINT_SHOWN(R.string.pref_event_list_fab_hint_shown),
        EVENT_DETAIL_FAB_HINT_SHOWN(R.string.pref_event_detail_fab_hint_shown),
        PAST_BIRTHDAYS(R.string.pref_past_birthdays),
        ZODIAC_SIGN(R.string.pref_zodiac_sign),
        AUTO_SYNC_PHONE_BOOK(R.string.pref_auto_sync_contacts),
        AUTO_SYNC_FACEBOOK(R.string.pref_auto_sync_facebook),
        FACEBOOK_SYNC_PERSONAL_LINK(R.string.pref_auto_sync_facebook_personal_link),
        FACEBOOK_SYNC_ACCOUNT_NAME(R.string.pref_auto_sync_facebook_account_name),
        RATING_DIALOG_SHOWN(R.string.pref_rating_dialog_shown),
        TEASER_SHOWN(R.string.pref_teaser_shown),
        FACEBOOK_CAMPAIGN_SHOWN(R.string.pref_facebook_campaign_shown),
        FACEBOOK_TUTORIAL_SEEN(R.string.pref_facebook_tutorial_seen),
        STATUS_COLUMN_ADDED(R.string.pref_status_column_added),
        CONTACT_DUPLICATES_CLEANED(R.string.pref_contact_duplicates_cleaned),
        USER_ASKED_IF_HE_IS_FROM_GERMANY(R.string.pref_user_is_from_germany);

        int identifier;

        Settings(int identifier) {
            this.identifier = identifier;
        }

        public String getName() {
            return MyApplication.applicationContext.getString(identifier);
        }
    }

}
