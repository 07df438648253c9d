/*
 * Runs the settings screen: switch rows for zodiac sign, phone-book suggestions, past birthdays
 * and phone-book auto sync, and tiles that open other settings screens and the feedback, help and
 * legal dialogs. onViewCreated first looks up the views and registers this fragment as their click
 * listener, then loads the stored preferences into the switches and sets premium visibility. A
 * single onClick routes each registered view by identity, and switch rows flip a boolean in
 * SettingsManager and mirror it on the switch. The past-birthday and auto-sync rows toggle only
 * when PremiumManager reports premium and otherwise open the premium dialog.
 */
package com.quadatra.alarm.reminderAlertv1.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.quadatra.alarm.reminderAlertv1.AppColorSettingsActivity
import com.quadatra.alarm.reminderAlertv1.MainActivity
import com.quadatra.alarm.reminderAlertv1.NotificationSettingsActivity
import com.quadatra.alarm.reminderAlertv1.R
import com.quadatra.alarm.reminderAlertv1.WidgetSettingsActivity
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter
import com.quadatra.alarm.reminderAlertv1.contactManagement.AutoSyncerPhoneBook
import com.quadatra.alarm.reminderAlertv1.helper.MailHelper
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager.Settings
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.FeedbackDialog
import com.quadatra.alarm.reminderAlertv1.permissions.Permission
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity
import com.google.android.material.materialswitch.MaterialSwitch

class SettingsFragment : Fragment(), View.OnClickListener {
    /**
     * Views found in initializeViews; each stays null if its id is missing from the layout, and
     * every use goes through a safe call.
     */
    private var zodiacSign: ConstraintLayout? = null
    private var checkboxZodiacSign: MaterialSwitch? = null
    private var itemPhoneBookSuggestions: ConstraintLayout? = null
    private var checkBoxSuggestPhoneBookContacts: MaterialSwitch? = null
    private var itemPastBirthdays: ConstraintLayout? = null
    private var checkBoxPastBirthdays: MaterialSwitch? = null
    private var itemAutoSync: ConstraintLayout? = null
    private var checkBoxAutoSync: MaterialSwitch? = null
    /**
     * Get-pro bubbles are shown in place of the past-birthday and auto-sync switches when premium
     * is not unlocked.
     */
    private var getProBubblePastBirthdays: TextView? = null
    private var getProBubbleAutoSync: TextView? = null
    private var getNotificationTile: ConstraintLayout? = null
    private var getWidgetTile: ConstraintLayout? = null
    private var getAppColorTile: ConstraintLayout? = null
    private var getFeedback: ConstraintLayout? = null
    private var getHelp: ConstraintLayout? = null
    private var getLegal: ConstraintLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Views must be looked up before the preferences are loaded, or every setChecked and
        // setVisibility would land on null and be skipped.
        initializeViews()
        initializePrefs()
    }

    private fun initializeViews() {
        zodiacSign = view?.findViewById(R.id.prefs_zodiac_sign)
        zodiacSign?.setOnClickListener(this)
        checkboxZodiacSign = view?.findViewById(R.id.pref_zodiac_checkbox)

        itemPhoneBookSuggestions =
            view?.findViewById(R.id.pref_suggest_phone_book_contacts)
        itemPhoneBookSuggestions?.setOnClickListener(this)
        checkBoxSuggestPhoneBookContacts =
            view?.findViewById(R.id.pref_suggest_phone_book_contacts_checkbox)

        itemPastBirthdays = view?.findViewById(R.id.prefs_past_birthdays)
        itemPastBirthdays?.setOnClickListener(this)
        checkBoxPastBirthdays = view?.findViewById(R.id.pref_past_birthdays_checkbox)

        getProBubblePastBirthdays =
            view?.findViewById(R.id.bubble_get_pro_past_birthdays)

        itemAutoSync = view?.findViewById(R.id.pref_auto_sync_item)
        itemAutoSync?.setOnClickListener(this)
        checkBoxAutoSync = view?.findViewById(R.id.pref_auto_sync_checkbox)

        getProBubbleAutoSync = view?.findViewById(R.id.bubble_get_pro_widget_auto_sync)

        getNotificationTile = view?.findViewById(R.id.pref_tile_notification)
        getNotificationTile?.setOnClickListener(this)

        getWidgetTile = view?.findViewById(R.id.pref_tile_widget)
        getWidgetTile?.setOnClickListener(this)

        getAppColorTile = view?.findViewById(R.id.pref_tile_app_color)
        getAppColorTile?.setOnClickListener(this)

        getFeedback = view?.findViewById(R.id.prefs_send_feedback)
        getFeedback?.setOnClickListener(this)

        getHelp = view?.findViewById(R.id.prefs_help)
        getHelp?.setOnClickListener(this)

        getLegal = view?.findViewById(R.id.prefs_legal)
        getLegal?.setOnClickListener(this)
    }

    private fun initializePrefs() {
        // Defaults to true, so a zodiac preference that was never stored shows as on; the same
        // default is passed when the row is toggled.
        val showZodiacSign = SettingsManager.instance.getBPref(Settings.ZODIAC_SIGN, true)
        checkboxZodiacSign?.setChecked(showZodiacSign)
        initializeNewEventSection()
        initializePremiumFeatures()
    }

    override fun onClick(v: View?) {
        // Views are matched by reference, so a click from any view not stored in these fields
        // falls through every branch and does nothing.
        if (v === zodiacSign) {
            toggleMaterialSwitchPreference(Settings.ZODIAC_SIGN, checkboxZodiacSign, true)
        } else if (v === itemPhoneBookSuggestions) {
            handleSuggestionClick()
        } else if (v === itemPastBirthdays) {
            // isPremium is queried on every click, so a purchase made while the screen is open
            // already allows toggling, although switch and bubble visibility is set only in
            // initializePremiumFeatures.
            if (isPremium) {
                toggleMaterialSwitchPreference(
                    Settings.PAST_BIRTHDAYS,
                    checkBoxPastBirthdays,
                    false
                )
            } else {
                PremiumManager.showPremiumDialog(
                    getActivity(),
                    PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_PAST_BIRTHDAYS,
                    PremiumManager.PurchaseSource.SETTINGS_PREWARN_ONLY_VIP,
                    MainActivity.analytics
                )
            }
        } else if (v === itemAutoSync) {
            if (isPremium) {
                toggleMaterialSwitchPreference(
                    Settings.AUTO_SYNC_PHONE_BOOK,
                    checkBoxAutoSync,
                    false
                )
                // The new value is read back from SettingsManager after the toggle and handed to
                // AutoSyncerPhoneBook.
                AutoSyncerPhoneBook.toggle(SettingsManager.instance.getBPref(Settings.AUTO_SYNC_PHONE_BOOK, false))
            } else {
                PremiumManager.showPremiumDialog(
                    getActivity(),
                    PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_AUTO_IMPORT,
                    PremiumManager.PurchaseSource.SETTINGS_AUTO_IMPORT_PHONEBOOK,
                    MainActivity.analytics
                )
            }
        } else if (v === getProBubbleAutoSync) {
            PremiumManager.showPremiumDialog(
                getActivity(),
                PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_AUTO_IMPORT,
                PremiumManager.PurchaseSource.SETTINGS_AUTO_IMPORT_PHONEBOOK,
                MainActivity.analytics
            )
        } else if (v === getProBubblePastBirthdays) {
            PremiumManager.showPremiumDialog(
                getActivity(),
                PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_PAST_BIRTHDAYS,
                PremiumManager.PurchaseSource.SETTINGS_CUSTOM_RINGTONE,
                MainActivity.analytics
            )
        } else if (v === getNotificationTile) {
            val intent = Intent(getContext(), NotificationSettingsActivity::class.java)
            startActivity(intent)
        } else if (v === getWidgetTile) {
            val intent = Intent(getContext(), WidgetSettingsActivity::class.java)
            startActivity(intent)
        } else if (v === getAppColorTile) {
            val intent = Intent(getContext(), AppColorSettingsActivity::class.java)
            startActivity(intent)
        } else if (v === getFeedback) {
            // When SettingsManager.wasReminderOffOneTime() is true a feedback mail is composed
            // straight away; otherwise the feedback dialog opens, marked as coming from the menu.
            if (SettingsManager.wasReminderOffOneTime()) {
                MailHelper.createFeedbackMail(getActivity())
            } else {
                FeedbackDialog.showFeedbackDialog(
                    getActivity(),
                    FeedbackDialog.FeedbackDialogAction.FROM_MENU,
                    MainActivity.analytics
                )
            }
        } else if (v === getHelp) {
            DialogHelper.showHelpDialogSettings(getMainActivity())
        } else if (v === getLegal) {
            DialogHelper.showLegalDialog(getMainActivity(), MainActivity.analytics)
        }
    }

    /**
     * Reads the stored value with the given default, stores its negation and sets the switch to
     * the same new value, so store and switch agree. For example, an unset PAST_BIRTHDAYS with
     * default false reads false, stores true and checks the switch; a second tap reads true and
     * stores false.
     */
    private fun toggleMaterialSwitchPreference(
        name: Settings,
        materialSwitch: MaterialSwitch?,
        defaultValue: Boolean,
    ) {
        val oldValue = SettingsManager.instance.getBPref(name, defaultValue)
        SettingsManager.instance.setPref(name, !oldValue)
        materialSwitch?.setChecked(!oldValue)
    }

    /**
     * Switching suggestions off is always allowed, but switching them on needs READ_CONTACTS.
     * Stored on gives off whatever the permission. Stored off with the permission gives on. Stored
     * off without the permission asks the host for it with request code 102 and leaves the
     * preference off, as nothing in this method turns it on after a grant.
     */
    private fun handleSuggestionClick() {
        val hasPermission = getMainActivity()
            .hasPermissions(
                getMainActivity().createStringArray(
                    Permission.READ_CONTACTS
                )
            )
        val suggestionActivated = SettingsManager.instance.getBPref(Settings.SUGGEST_FROM_PHONE_BOOK, true)

        if (suggestionActivated) {
            toggleSuggestionsActivated(false)
        } else if (hasPermission) {
            toggleSuggestionsActivated(true)
        } else {
            getMainActivity().requestPermissions(
                102,
                arrayOf(
                    Permission.READ_CONTACTS
                )
            )
        }
    }

    /**
     * After writing the preference it reruns initializeNewEventSection, which rereads all three
     * switch states, so the suggestion switch shows the stored value rather than being set
     * directly.
     */
    private fun toggleSuggestionsActivated(activate: Boolean) {
        SettingsManager.instance.setPref(Settings.SUGGEST_FROM_PHONE_BOOK, activate)
        initializeNewEventSection()
    }

    private val isPremium: Boolean
        get() = PremiumManager.isPremiumUnlocked()

    private fun initializePremiumFeatures() {
        // Read once into a local so all four visibility calls see the same answer; each switch and
        // its get-pro bubble are shown only in opposite premium states.
        val isPremium = this.isPremium
        checkBoxPastBirthdays?.setVisibility(if (isPremium) View.VISIBLE else View.GONE)
        checkBoxAutoSync?.setVisibility(if (isPremium) View.VISIBLE else View.GONE)
        getProBubbleAutoSync?.setVisibility(if (isPremium) View.GONE else View.VISIBLE)
        getProBubblePastBirthdays?.setVisibility(if (isPremium) View.GONE else View.VISIBLE)
        // The bubbles get their click listener here rather than in initializeViews; onClick sends
        // both to the premium dialog.
        getProBubblePastBirthdays?.setOnClickListener(this)
        getProBubbleAutoSync?.setOnClickListener(this)
    }

    private fun initializeNewEventSection() {
        val allowPastBirthdays = SettingsManager.instance.getBPref(Settings.PAST_BIRTHDAYS, false)
        checkBoxPastBirthdays?.setChecked(allowPastBirthdays)

        // This is a var because it is cleared below when the permission is missing; its default of
        // true matches the one in handleSuggestionClick.
        var suggestionActivated = SettingsManager.instance.getBPref(Settings.SUGGEST_FROM_PHONE_BOOK, true)
        val hasPermission = getMainActivity()
            .hasPermissions(getMainActivity().createStringArray(Permission.READ_CONTACTS))

        // suggestions can't stay switched on without the contacts permission
        if (suggestionActivated && !hasPermission) {
            // The stored preference itself is set to false, not only the switch, so suggestions
            // stay off in storage until the row is tapped again with the permission granted.
            repairSuggestionActivated()
            suggestionActivated = false
        }

        // The switch is checked only when both hold; for example, stored true with the permission
        // granted checks it, while either being false leaves it unchecked.
        val displaySuggestionsActivated = hasPermission and suggestionActivated
        checkBoxSuggestPhoneBookContacts?.setChecked(displaySuggestionsActivated)

        // Auto sync defaults to false, the same default used when its row is toggled.
        val autoSyncActivated = SettingsManager.instance.getBPref(Settings.AUTO_SYNC_PHONE_BOOK, false)
        checkBoxAutoSync?.setChecked(autoSyncActivated)
    }

    private fun repairSuggestionActivated() {
        SettingsManager.instance.setPref(Settings.SUGGEST_FROM_PHONE_BOOK, false)
    }

    /**
     * The hosting screen (MainActivity or SettingsActivity). This throws if the fragment is
     * detached. Only call it while attached.
     */
    private fun getMainActivity(): PermissionManagementActivity {
        // A host of any other activity type makes this cast throw a ClassCastException.
        return getActivity() as PermissionManagementActivity
    }
}
