/*
 * Runs the app's main screen, which hosts four fragments behind a bottom navigation bar (event
 * list, cards, settings, backup), a side drawer, a search overlay and an adaptive banner ad.
 * onCreate runs a fixed chain of startup checks, some of which open other screens, show dialogs,
 * or finish and restart this activity. After that it builds the toolbar, drawer and views, and the
 * views must exist first because later steps dereference them with !!. Taps on premium features
 * pass through a premium check and then a storage permission request whose numeric code comes back
 * through permissionsGranted, which starts the matching backup or Excel flow. Static flags in the
 * companion object are set by other screens and dialogs and are read and cleared in onResume to
 * steer how much of the UI is refreshed.
 */
package com.quadatra.alarm.reminderAlertv1

import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PackageManagerCompat
import androidx.core.content.UnusedAppRestrictionsConstants
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter.PremiumDialogPage
import com.quadatra.alarm.reminderAlertv1.adapter.SearchListAdapter
import com.quadatra.alarm.reminderAlertv1.contactManagement.FacebookImportManager
import com.quadatra.alarm.reminderAlertv1.database.EventDao
import com.quadatra.alarm.reminderAlertv1.fragments.BackupFragment
import com.quadatra.alarm.reminderAlertv1.fragments.CardFragment
import com.quadatra.alarm.reminderAlertv1.fragments.EventListFragment
import com.quadatra.alarm.reminderAlertv1.fragments.SettingsFragment
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper
import com.quadatra.alarm.reminderAlertv1.helper.AndroidVersionHelper
import com.quadatra.alarm.reminderAlertv1.helper.CountryHelper
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper
import com.quadatra.alarm.reminderAlertv1.helper.EditEventActivityHelper
import com.quadatra.alarm.reminderAlertv1.helper.FABManager
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper
import com.quadatra.alarm.reminderAlertv1.helper.Helper
import com.quadatra.alarm.reminderAlertv1.helper.IabHandler
import com.quadatra.alarm.reminderAlertv1.helper.InAppBillingSingleton
import com.quadatra.alarm.reminderAlertv1.helper.LH
import com.quadatra.alarm.reminderAlertv1.helper.MailHelper
import com.quadatra.alarm.reminderAlertv1.helper.NavigationViewHeaderHelper
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager.PurchaseSource
import com.quadatra.alarm.reminderAlertv1.helper.RepairClass
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.FeedbackDialog
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.FeedbackDialog.FeedbackDialogAction
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog
import com.quadatra.alarm.reminderAlertv1.importExport.BackupExportManager
import com.quadatra.alarm.reminderAlertv1.importExport.BackupImportManager
import com.quadatra.alarm.reminderAlertv1.importExport.ExcelExportManager
import com.quadatra.alarm.reminderAlertv1.importExport.ExcelImportManager
import com.quadatra.alarm.reminderAlertv1.internet.RedeemVoucherManager
import com.quadatra.alarm.reminderAlertv1.newOwner.NewOwnerDialog
import com.quadatra.alarm.reminderAlertv1.notification.NotificationHelper
import com.quadatra.alarm.reminderAlertv1.notification.ReminderServiceHelper
import com.quadatra.alarm.reminderAlertv1.permissions.Permission
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationBarView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.miguelcatalan.materialsearchview.MaterialSearchView

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ExecutionException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Listens in four roles: drawer item selection, billing callbacks from InAppBillingSingleton (via
 * IabHandler), clicks on the buttons of the selection-mode dummy toolbar, and permission grants
 * delivered by PermissionManagementActivity through permissionsGranted.
 */
class MainActivity : PermissionManagementActivity(), NavigationView.OnNavigationItemSelectedListener,
    IabHandler, View.OnClickListener {
    /**
     * Created eagerly in initBottomNav, so every handler that uses cardFragment!! relies on
     * initializeViews having run first.
     */
    @JvmField var cardFragment: CardFragment? = null
    /**
     * Created in initBottomNav during onCreate; most selection, delete, VIP and onResume paths
     * dereference it with !!, so it must exist before any of them run.
     */
    @JvmField var eventListFragment: EventListFragment? = null

    private var searchItem: MenuItem? = null
    private var toolbarDummy: LinearLayout? = null
    private var toolbarDummyBack: Button? = null
    /**
     * Set to "1" by toggleToolbar when selection mode starts; kept public so the count can be
     * updated from outside this class.
     */
    var toolbarDummySelectedCount: TextView? = null
    private var toolbarDummySelectAll: Button? = null
    private var toolbarDummySetVip: Button? = null
    private var toolbarDummySetVipIcon: ImageView? = null
    private var vipItem: MenuItem? = null
    private var shareItem: MenuItem? = null
    /**
     * Written through toggleToolbar and cleared directly by onBackPressed and the share button;
     * the public getter lets other classes check whether the list is in multi-select mode.
     */
    var isSelectionModeOn = false
        private set

    private var deleteItem: MenuItem? = null
    private var notificationItem: MenuItem? = null
    private var toolbarDummyShare: Button? = null
    private var toolbarDummyDelete: Button? = null
    /**
     * Built lazily once in initViewPagerAndTabs and only stored in this field.
     */
    private var onTabSelectedListener: TabLayout.OnTabSelectedListener? = null

    // navigation drawer
    var navigationView: NavigationView? = null
    private var bottomNavigationView: BottomNavigationView? = null
    /**
     * Inflated only while premium is locked, so both bubble views stay null for premium users.
     */
    @JvmField var bubbleBackup: View? = null
    @JvmField var bubbleExcel: View? = null

    private var filterItem: MenuItem? = null
    private var toolbar: Toolbar? = null
    private var drawer: DrawerLayout? = null
    private var toggle: ActionBarDrawerToggle? = null

    /**
     * One-shot flag: processBackupClicked and processExcelClicked set it when they show the
     * premium dialog, and onNavigationItemSelected reads it right after the same click, keeps the
     * drawer open, and resets it to false.
     */
    private var notCloseDrawer = false

    private var headerImage: ImageView? = null
    private var flame: ImageView? = null

    private var flameAnimRunning = false

    private var searchView: MaterialSearchView? = null
    private var searchViewResultLayout: View? = null

    // this is the RecyclerView for the search result
    private var searchResultList: RecyclerView? = null
    private var searchListAdapter: SearchListAdapter? = null
    /**
     * 0 = event list, 1 = cards, 2 = settings, 3 = backup; onStop reads it so that an empty list
     * does not close the app while the cards screen is shown.
     */
    private var currentFragment = 0

    /**
     * Set just before starting a child screen or the file picker, so that the next onStop does not
     * finish this activity when the event list is empty; that onStop resets it to false.
     */
    private var keepActivityOpen = false

    var adView: AdView? = null
    var adContainer: FrameLayout? = null
    /**
     * The global layout listener fires on every layout pass; this flag makes loadBanner run only
     * on the first one, when the container width is known.
     */
    private var initialLayoutComplete = false

    /**
     * Two steps run before super.onCreate: the reminder-off check and the start of the
     * notification service. If handleProActivationProcess restarts the activity, nothing else
     * runs. Every step after setContentView needs the layout. analytics is assigned only after the
     * tutorial and duplicate checks, so code that runs earlier in this method sees the companion
     * value left by an earlier instance, or null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        initAds()

        checkIfReminderWasOff()
        NotificationHelper.startNotificationService(0, false)

        super.onCreate(savedInstanceState)
        // True means this instance has already called finish() and started a fresh MainActivity,
        // so no layout is set and the rest of the setup is skipped.
        if (handleProActivationProcess()) {
            return
        }

        setContentView(R.layout.activity_main)

        setNavigationBarColor()

        initializeToolbar()

        initializeDrawerLayout()
        initializeNavigationView()
        initializeViews()
        initializeSearchView()

        // Needs the storage permission and the event cache; the flag it writes makes the migration
        // run at most once once it succeeds.
        checkIfNeedToMoveAvatarsToNewLocation()

        checkIfRestoredFromBackup()

        showTutorialIfFirstLaunch()

        // May call finish() and start a new instance when duplicates were removed; the remaining
        // steps below still run on this instance.
        checkForContactDuplicates()

        instance = this
        analytics =
            FirebaseAnalytics.getInstance(this)
        AnalyticsHelper.logAppConfig(analytics)

        checkIfShouldRequestNotificationPermission()
        checkIfShouldShowNotification()

        checkIfAndroidSAlarmNotificationRevoked()

        checkIfShowNewOwnerDialog()
    }

    /**
     * Initialises the Mobile Ads SDK asynchronously; the completion callback only logs the adapter
     * status map.
     */
    private fun initAds() {
        MobileAds.initialize(this) { initializationStatus ->
            Log.d(
                "ADMOB",
                initializationStatus.toString()
            )
        }
    }

    private fun setNavigationBarColor() {
        window.navigationBarColor =
            resources.getColor(R.color.bottom_nav_color, null)
    }

    /**
     * Below Android 13 posting notifications needs no runtime permission, so the permanent
     * notification is restarted unconditionally. From Android 13 on it is restarted only when
     * POST_NOTIFICATION is granted; request code 111 in permissionsGranted does the same restart
     * once the permission is granted later.
     */
    private fun checkIfShouldShowNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NotificationHelper.restartPermanentNotificationIfActivated(applicationContext)
        } else if (this.hasPermissions(createStringArray(Permission.POST_NOTIFICATION))) {
            NotificationHelper.restartPermanentNotificationIfActivated(applicationContext)
        }
    }

    /**
     * Asks, on Android 11 and above, whether the system may hibernate the app when it is unused.
     * The status arrives through a ListenableFuture, and the listener runs on the main executor so
     * it can show a dialog. DISABLED is only logged, the three active restriction levels go to
     * handleRestrictions, and ERROR or FEATURE_NOT_AVAILABLE do nothing. A failing future.get() is
     * logged and swallowed.
     */
    private fun checkIfDisabledHibernation() {
        LH.log("checkIfDisabledHibernation")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        val future = PackageManagerCompat.getUnusedAppRestrictionsStatus(applicationContext)

        future.addListener(
            {
                try {
                    // The listener runs only after the future completes, so get() returns without
                    // blocking here.
                    val appRestrictionsStatus = future.get()
                    LH.log("Got app restriction status: $appRestrictionsStatus")

                    // 2: restrictions disabled by the user, 3-5: restrictions active
                    when (appRestrictionsStatus) {
                        UnusedAppRestrictionsConstants.ERROR, UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE -> {}
                        UnusedAppRestrictionsConstants.DISABLED -> {
                            LH.log("\uD83D\uDFE0 yey user diabled")
                        }

                        UnusedAppRestrictionsConstants.API_30_BACKPORT, UnusedAppRestrictionsConstants.API_30, UnusedAppRestrictionsConstants.API_31 -> {
                            LH.log("\uD83D\uDFE0 need to change something")
                            handleRestrictions()
                        }
                    }
                } catch (e: ExecutionException) {
                    LH.log(e.message)
                } catch (e: InterruptedException) {
                    LH.log(e.message)
                }
            },
            ContextCompat.getMainExecutor(applicationContext),
        )
    }

    /**
     * Only checks whether the key exists, whatever its value; once the key is present the
     * hibernation dialog is not shown again.
     */
    private fun handleRestrictions() {
        if (SettingsManager.instance.prefs!!.contains("askedForHibernationDisabling")) {
            return
        }
        DialogHelper.showDisableHibernationDialog(this)
    }

    /**
     * AlarmManager.canScheduleExactAlarms only exists from Android 12 (S), hence the early return.
     * When the user has revoked the exact-alarm permission, a dialog explains this, because
     * reminders depend on exact alarms.
     */
    private fun checkIfAndroidSAlarmNotificationRevoked() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return
        }
        val am =
            MyApplication.applicationContext
                .getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (am.canScheduleExactAlarms()) {
            return
        }
        DialogHelper.showAndroidSAlarmPermissionRevokedDialog(this)
    }

    /**
     * One-time avatar migration on Android 11 and above. The done flag is written even when there
     * are no events, so an empty install is not rechecked; a missing storage permission returns
     * before the flag is written, so the migration is retried on a later launch.
     */
    private fun checkIfNeedToMoveAvatarsToNewLocation() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return
        }
        if (SettingsManager.instance.prefs!!
                .contains("movedAvatarsToNewLocation")
        ) {
            return
        }
        if (!hasPermissions(createStringArray(Permission.WRITE_EXTERNAL_STORAGE))) {
            return
        }
        if (EventListCache.instance.getAllEventList().size > 0) {
            FileHelper.moveAvatarsToNewStorage(this)
        }
        // commit() writes synchronously, so the flag is on disk before onCreate goes on.
        SettingsManager.instance.prefs!!.edit()
            .putBoolean("movedAvatarsToNewLocation", true).commit()
    }

    /**
     * Runs before super.onCreate. It skips the check when there are no events, when the user chose
     * not to see it again, or when reminders are on. Otherwise it records that reminders were once
     * off, counts a pop-up for today, and opens ReminderOffActivity. When at least one birthday
     * was missed, today's date is saved with the default format; with 0 missed it returns before
     * saving.
     */
    private fun checkIfReminderWasOff() {
        if (EventListCache.instance.getAllEventList().size == 0) {
            return
        }
        if (SettingsManager.instance
                .getPrefs().getBoolean("never_show_again_reminder_off", false)
        ) {
            return
        }
        if (ReminderServiceHelper.isReminderOn()) {
            return
        }
        SettingsManager.saveReminderWasOneTimeOff()
        DialogHelper.saveAnyPopUpShownToday()

        startActivity(Intent(applicationContext, ReminderOffActivity::class.java))

        if (ReminderServiceHelper.getMissedBirthdaysWhileReminderWasOff() == 0) {
            return
        }

        SettingsManager.instance.prefs!!.edit().putString(
            "missed_one_birthday_date", DateFormatHelper.formatDateDefault(
                Calendar.getInstance()
            )
        ).commit()
    }

    /**
     * Called when billing has initialised, which happens on every resume; the missing
     * "checkedForRestorePurchases" key gates it. The 700 ms delay on the main dispatcher runs the
     * silent restore (false) after the screen has settled.
     */
    private fun restorePurchases() {
        // only if it was never checked before
        val isItTheFirstLaunch =
            !SettingsManager.instance.prefs!!
                .contains("checkedForRestorePurchases")
        if (isItTheFirstLaunch) {
            CoroutineScope(Dispatchers.Main).launch {
                delay(700)
                PremiumManager.restorePurchases(this@MainActivity, false)
            }
        }
    }

    /**
     * Runs until CONTACT_DUPLICATES_CLEANED is true. When RepairClass reports that it removed
     * same-name duplicates, the event cache is invalidated and the activity restarts, so the list
     * is rebuilt from the cleaned data.
     */
    private fun checkForContactDuplicates() {
        if (!SettingsManager.instance
                .getBPref(SettingsManager.Settings.CONTACT_DUPLICATES_CLEANED, false)
        ) {
            if (RepairClass.deleteDuplicatesFromPhoneBookWithSameName()) {
                EventListCache.instance.invalidate()

                val birthdayApp =
                    Intent(applicationContext, MainActivity::class.java)
                startActivity(birthdayApp)
                finish()
            }
        }
    }

    /**
     * Any exception is swallowed, including a null eventListFragment, so a failed request to show
     * the import dialog leaves the screen unchanged.
     */
    private fun checkIfShowFacebookDialog() {
        if (intent.getBooleanExtra("openFacebookImportDialog", false)) {
            try {
                eventListFragment!!.showFacebookImportDialogWhenAttached()
            } catch (ignore: Exception) {
            }
        }
    }

    /**
     * Acts only when both extras are true. Removing "fromNotification" keeps later resumes from
     * handling the same intent again, and the notification for the event is dismissed; eventId
     * falls back to 0 when it is absent.
     */
    private fun checkIfDirectlyShowGifts() {
        if (intent.getBooleanExtra("fromNotification", false)) {
            if (intent.getBooleanExtra("directOpenGifts", false)) {
                intent.removeExtra("fromNotification")
                NotificationHelper.hideNotification(applicationContext, intent.getIntExtra("eventId", 0))
            }
        }
    }

    /**
     * Set when the tutorial was started from this launch; in this class it is only written.
     */
    private var showTutorialThisTime = false

    /**
     * The tutorial opens on top of this activity until TUTORIAL_SHOWN becomes true.
     */
    private fun showTutorialIfFirstLaunch() {
        if (!SettingsManager.instance
                .getBPref(SettingsManager.Settings.TUTORIAL_SHOWN, false)
        ) {
            startActivity(Intent(applicationContext, TutorialActivity::class.java))
            showTutorialThisTime = true
        }
    }

    /**
     * The shown flag is committed right after the dialog is opened, whatever the user answers, so
     * the rationale appears at most once.
     */
    private fun showAnalyticsRationalForExistingUsers() {
        if (!SettingsManager.instance
                .getPrefs().getBoolean("analytics_rational_shown", false)
        ) {
            // show explanation dialog
            DialogHelper.showAnalyticsAgreementRational(this, analytics)
            SettingsManager.instance.getPrefs().edit()
                .putBoolean("analytics_rational_shown", true).commit()
        }
    }

    /**
     * Two-step restart: an intent with "restartAppProActivated" finishes this instance and starts
     * a fresh one carrying "proActivated". That new instance shows the pro-activated dialog and
     * goes on with normal setup. Returns true only in the restart case, so onCreate can stop
     * early.
     */
    private fun handleProActivationProcess(): Boolean {
        // restart the activity with the proActivated flag
        if (intent.getBooleanExtra("restartAppProActivated", false)) {
            finish()
            val mainActivity = Intent(applicationContext, MainActivity::class.java)
            mainActivity.putExtra("proActivated", true)
            startActivity(mainActivity)
            return true
        } else if (intent.getBooleanExtra("proActivated", false)) {
            PremiumManager.showProActivatedDialog(this)
        }
        return false
    }

    /**
     * Passes this activity as both the context and the IabHandler, so
     * handleInAppBillingInitialized and handleInAppPurchaseSuccessful are called back here. It is
     * called on every onResume.
     */
    private fun initializeIab() {
        InAppBillingSingleton.newInstance(this, this)
    }

    /**
     * Shows the up/home button so android.R.id.home reaches onOptionsItemSelected, where it opens
     * the drawer or leaves selection mode.
     */
    private fun initializeToolbar(): Toolbar? {
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (toolbar != null) {
            toolbar!!.setTitleTextColor(resources.getColor(R.color.white, null))
        }

        return toolbar
    }

    /**
     * Set by the restart after a successful restore; the positive callback is empty, so the button
     * only dismisses the dialog.
     */
    private fun checkIfRestoredFromBackup() {
        if (intent.getBooleanExtra("restoredFromBackup", false)) {
            MaterialDialog.Builder(this)
                .title(R.string.backup_success_dialog_title)
                .content(R.string.backup_success_dialog_message)
                .positiveText(R.string.dialog_okay)
                .onPositive(object : SingleButtonCallback {
                    override fun onClick(
                        dialog: MaterialDialog,
                        which: com.afollestad.materialdialogs.DialogAction
                    ) {
                    }
                })
                .show()
        }
    }

    /**
     * Routes a granted permission by its request code. 102 enables phone-book suggestions and
     * opens settings, 103 opens the add-button options, 104 the phone-book import, and 105 reopens
     * the edit screen for the event whose id is held in EditEventActivityHelper. 106 and 107 first
     * show an Excel or backup chooser, 111 restarts the permanent notification, and 112 to 115
     * start Excel export, Excel import, backup and restore directly. Unknown codes do nothing.
     */
    override fun permissionsGranted(requestCode: Int) {
        when (requestCode) {
            102 -> {
                SettingsManager.instance.setPref(SettingsManager.Settings.SUGGEST_FROM_PHONE_BOOK, true)
                openSettingFragment()
            }
            103 -> eventListFragment!!.showAddButtonOptions()
            104 -> showPhoneBookImportPreDialog()
            105 -> EditEventActivityHelper.openEditScreenPermissionGranted(
                this,
                EventDao.getEventById(EditEventActivityHelper.eventToEditId)
            )

            106 -> showExcelSelection()
            107 -> showBackupSelection()
            111 -> NotificationHelper.restartPermanentNotificationIfActivated(applicationContext)
            112 -> startExcelExport()
            113 -> processExcelImportButtonClick()
            114 -> startBackup()
            115 -> processBackupImportButtonClick()
            else -> {}
        }
    }

    /**
     * Looks up the views and attaches this activity as click listener only to the dummy-toolbar
     * buttons that exist. Then it builds the bottom navigation, which creates both fragments, and
     * offsets the dummy toolbar by the status-bar height. The ad view comes last.
     */
    private fun initializeViews() {
        searchView = findViewById<MaterialSearchView>(R.id.search_view)
        searchViewResultLayout = findViewById<View>(R.id.search_result_layout)
        searchResultList = findViewById<RecyclerView>(R.id.search_result_list)
        headerImage = findViewById<ImageView>(R.id.iv_event_list_top_background)

        drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        this.toolbarDummy = findViewById<LinearLayout>(R.id.toolbar_dummy)
        this.toolbarDummyBack = findViewById<Button>(R.id.toolbar_dummy_back)
        if (this.toolbarDummyBack != null) {
            this.toolbarDummyBack!!.setOnClickListener(this)
        }
        this.toolbarDummySelectedCount = findViewById<TextView>(R.id.toolbar_dummy_selected_count)
        this.toolbarDummySelectAll = findViewById<Button>(R.id.toolbar_dummy_select_all)
        if (this.toolbarDummySelectAll != null) {
            this.toolbarDummySelectAll!!.setOnClickListener(this)
        }
        this.toolbarDummySetVip = findViewById<Button>(R.id.toolbar_dummy_favorite)
        if (this.toolbarDummySetVip != null) {
            this.toolbarDummySetVip!!.setOnClickListener(this)
        }
        this.toolbarDummySetVipIcon = findViewById<ImageView>(R.id.iv_toolbar_dummy_favorite)
        this.toolbarDummyShare = findViewById<Button>(R.id.toolbar_dummy_share)
        if (this.toolbarDummyShare != null) {
            this.toolbarDummyShare!!.setOnClickListener(this)
        }
        this.toolbarDummyDelete = findViewById<Button>(R.id.toolbar_dummy_delete)
        if (this.toolbarDummyDelete != null) {
            this.toolbarDummyDelete!!.setOnClickListener(this)
        }

        initBottomNav()

        FontHelper.setFontToTextView(toolbarDummySelectedCount, "Roboto-Medium.ttf")

        // adding margin to the toolbar depending on the height of the status bar
        var statusBarHeight = 0
        // getIdentifier returns 0 when the platform dimension cannot be found; the height then
        // stays 0 and no margin is added. For example, a 72 px status bar gives a 72 px top
        // margin.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }
        // The cast requires toolbarDummy's parent to be a RelativeLayout; with any other parent it
        // throws a ClassCastException.
        var params =
            toolbarDummy!!.getLayoutParams() as RelativeLayout.LayoutParams
        params.setMargins(0, statusBarHeight, 0, 0)
        toolbarDummy!!.setLayoutParams(params)

        initAdView()
    }

    /**
     * Premium users get the container hidden and no AdView, so adView stays null and loadBanner is
     * never reached. Otherwise the AdView is added now, and loading waits for the first layout so
     * getAdSize can read the real container width.
     */
    private fun initAdView() {
        adContainer = findViewById<FrameLayout>(R.id.adContainer)
        if (PremiumManager.isPremiumUnlocked()) {
            adContainer?.setVisibility(View.GONE)
            return
        }
        adView = AdView(this)
        adContainer?.addView(adView)
        adContainer?.viewTreeObserver?.addOnGlobalLayoutListener(OnGlobalLayoutListener {
            if (!initialLayoutComplete) {
                // load the banner only once, after the first layout pass
                initialLayoutComplete = true
                loadBanner()
            }
        })
    }

    /**
     * The request configuration must be set before the request is built, and the unit id and size
     * must be set before loadAd. When an ad loads, the container switches to wrap_content and
     * drops its background so it fits the banner.
     */
    private fun loadBanner() {
        setRequestConfiguration()
        adView!!.setAdUnitId(getString(R.string.ad_unit_id))
        adView!!.setAdSize(getAdSize())
        val adRequest = AdRequest.Builder().build()
        adView!!.loadAd(adRequest)
        adView!!.setAdListener(object : AdListener() {
            override fun onAdClicked() {
                super.onAdClicked()
                Log.d("ADMOB", "onAdClicked")
            }

            override fun onAdClosed() {
                super.onAdClosed()
                Log.d("ADMOB", "onAdClosed")
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
                Log.e("ADMOB", "onAdFailedToLoad: " + loadAdError.message)
            }

            override fun onAdImpression() {
                super.onAdImpression()
                Log.d("ADMOB", "onAdImpression")
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                Log.d("ADMOB", "onAdLoaded")
                adContainer!!.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT
                adContainer!!.setLayoutParams(adContainer!!.getLayoutParams())
                adContainer!!.setBackground(null)
            }

            override fun onAdOpened() {
                super.onAdOpened()
                Log.d("ADMOB", "onAdOpened")
            }

            override fun onAdSwipeGestureClicked() {
                super.onAdSwipeGestureClicked()
                Log.d("ADMOB", "onAdSwipeGestureClicked")
            }
        })
    }

    /**
     * The collected ids are registered with the SDK as test devices, so those devices get test ads
     * instead of live ones.
     */
    private fun setRequestConfiguration() {
        val testDeviceIds = resources.getStringArray(R.array.test_device_ids)
        val testDevices: MutableList<String?> = ArrayList<String?>()
        testDevices.add("TEST_DEVICE_ID_PLACEHOLDER")
        testDevices.addAll(listOf(*testDeviceIds))
        val configuration =
            RequestConfiguration.Builder().setTestDeviceIds(testDevices).build()
        MobileAds.setRequestConfiguration(configuration)
    }

    /**
     * Converts the available width from pixels to dp, which is what the adaptive banner API
     * expects. Example: a 1080 px container at density 2.625 gives 411 dp after truncation. When
     * the container is still 0 wide, the window width is used: current window bounds on Android 11
     * and above, default display metrics below.
     */
    private fun getAdSize(): AdSize {
        // Determine the screen width (less decorations) to use for the ad width.
        var adWidthPixels = adContainer!!.getWidth()
            .toFloat()

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0f) {
            var width: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowMetrics =
                    this.getWindowManager().getCurrentWindowMetrics()
                val bounds = windowMetrics.getBounds()
                width = bounds.width()
            } else {
                val displayMetrics = DisplayMetrics()
                this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics)
                width = displayMetrics.widthPixels
            }
            adWidthPixels = width.toFloat()
        }

        val density = getResources().getDisplayMetrics().density
        val adWidth: Int = (adWidthPixels / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this, adWidth
        )
    }

    /**
     * The event list fragment is created and shown before the navigation view is looked up, so the
     * list still appears when the layout has no bottom bar. The listener returns true so the
     * tapped item is drawn as selected.
     */
    private fun initBottomNav() {
        eventListFragment = EventListFragment()
        openEventListFragment()
        cardFragment = CardFragment()
        bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottom_navigation)

        if (bottomNavigationView == null) {
            return
        }

        bottomNavigationView!!.setOnItemSelectedListener(NavigationBarView.OnItemSelectedListener { item ->
            // Perform action on item selected
            when (item.getItemId()) {
                R.id.navigation_backups -> openBackupFragment()
                R.id.navigation_birthdays -> openEventListFragment()
                R.id.navigation_cards -> openCardFragment()
                R.id.navigation_settings -> openSettingFragment()
            }
            true
        })
    }

    /**
     * true shows the list actions (share, search) and the drawer icon. false first leaves
     * selection mode, then hides every toolbar action and the up icon. toggleToolbar(false)
     * touches the list adapter and restarts the activity if that fails.
     */
    private fun showBirthdayToolbar(birthday: Boolean) {
        if (birthday) {
            toggleToolbarActions(0)
            showHideDrawerIcon(true)
        } else {
            toggleToolbar(false)
            toggleToolbarActions(1)
            showHideDrawerIcon(false)
        }
    }

    private fun showHideDrawerIcon(showDrawerIcon: Boolean) {
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(showDrawerIcon)
        }
    }

    /**
     * The same fragment instance is reused each time it is shown, so list state survives switching
     * tabs.
     */
    private fun openEventListFragment() {
        currentFragment = 0
        showBirthdayToolbar(true)
        toolbar!!.setTitle(getResources().getString(R.string.app_name))
        replaceFragment(eventListFragment!!)
    }

    /**
     * Recreates the fragment if it was cleared, then calls becomeActive after the replace is
     * requested.
     */
    private fun openCardFragment() {
        currentFragment = 1
        showBirthdayToolbar(false)
        if (cardFragment == null) {
            cardFragment = CardFragment()
        }
        toolbar!!.setTitle(getResources().getString(R.string.Cards))
        replaceFragment(cardFragment!!)
        cardFragment!!.becomeActive()
    }

    /**
     * A new SettingsFragment is created on each visit, so it always shows freshly read settings.
     */
    private fun openSettingFragment() {
        currentFragment = 2
        showBirthdayToolbar(false)
        toolbar!!.setTitle(getResources().getString(R.string.toolbar_title_settings))
        replaceFragment(SettingsFragment())
    }

    /**
     * Like settings, a new BackupFragment is built on each visit.
     */
    private fun openBackupFragment() {
        currentFragment = 3
        showBirthdayToolbar(false)
        toolbar!!.setTitle(getResources().getString(R.string.backup_and_import))

        val backupFragment = BackupFragment()
        replaceFragment(backupFragment)
    }

    /**
     * commit() schedules the transaction asynchronously; calling it after the activity has saved
     * its state throws IllegalStateException.
     */
    private fun replaceFragment(fragment: Fragment) {
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content_frame, fragment).commit()
    }

    /**
     * Builds the tab listener at most once and keeps it in onTabSelectedListener. Positions 0, 1
     * and 2 map to the birthday, cards and gifts page handlers.
     */
    private fun initViewPagerAndTabs() {
        checkIfShowFacebookDialog()

        if (onTabSelectedListener == null) {
            onTabSelectedListener = object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    val fragmentAttached: Boolean = returnFromActivityAndDoNotRefreshUIElementsOnResume
                    when (tab.getPosition()) {
                        0 -> {
                            processOpenPageBirthdays()
                            allowLowerCaseTabs()
                        }

                        1 -> processOpenPageCards()
                        2 -> processOpenPageGifts()
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {}
            }
        }
        toggleTabLayout()
    }

    private fun toggleTabLayout() {
    }

    /**
     * The menu items are null until onCreateOptionsMenu has run, so before that every branch does
     * nothing; only filterItem is checked because all four items are assigned together. Values 0
     * and any unknown value show share and search, 1 hides everything, and 2 shows only the
     * filter. Every branch hides the notification item.
     */
    private fun toggleToolbarActions(tab: Int) {
        when (tab) {
            0 -> if (this.filterItem != null) {
                filterItem!!.setVisible(false)
                shareItem!!.setVisible(true)
                searchItem!!.setVisible(true)
                notificationItem!!.setVisible(false)
            }

            1 -> if (this.filterItem != null) {
                filterItem!!.setVisible(false)
                shareItem!!.setVisible(false)
                searchItem!!.setVisible(false)
                notificationItem!!.setVisible(false)
            }

            2 -> {
                if (this.filterItem != null) {
                    LH.log("was not null")
                    filterItem!!.setVisible(true)
                    shareItem!!.setVisible(false)
                    searchItem!!.setVisible(false)
                    notificationItem!!.setVisible(false)
                } else {
                    LH.log("is null whyever")
                }
            }

            else -> if (this.filterItem != null) {
                filterItem!!.setVisible(false)
                shareItem!!.setVisible(true)
                searchItem!!.setVisible(true)
                notificationItem!!.setVisible(false)
            }
        }
    }

    /**
     * Each keystroke reapplies the pattern to the adapter and redraws the whole result list.
     * Returning false leaves the default submit and change handling to MaterialSearchView.
     */
    private fun initializeSearchView() {
        searchResultList!!.setLayoutManager(LinearLayoutManager(this))
        searchListAdapter = SearchListAdapter(this)
        searchResultList!!.setAdapter(searchListAdapter)
        searchView!!.setOnQueryTextListener(object : MaterialSearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // implement the search pattern into the adapter
                searchListAdapter!!.applySearchPattern(newText)
                searchListAdapter!!.notifyDataSetChanged()
                return false
            }
        })

        searchView!!.setOnSearchViewListener(object : MaterialSearchView.SearchViewListener {
            override fun onSearchViewShown() {
                // the events may have changed since the adapter was built
                searchListAdapter!!.applySearchPattern(null)
                searchListAdapter!!.notifyDataSetChanged()
                searchViewResultLayout!!.setVisibility(View.VISIBLE)
            }

            override fun onSearchViewClosed() {
                searchViewResultLayout!!.setVisibility(View.GONE)
            }
        })
    }

    /**
     * The event id travels in the extras under "eventId". When a shared view is given, the scene
     * transition animates it into the detail screen's element named "profileImage"; with null the
     * screen opens without it.
     */
    fun startEventDetailScreen(shared: View?, eventId: Int) {
        val intent =
            Intent(applicationContext, EventDetailActivity::class.java)
        val b = Bundle()
        b.putInt("eventId", eventId)
        intent.putExtras(b)

        if (shared == null) {
            startActivity(intent)
        } else {
            // shared element transition for the profile image
            val options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(this, shared, "profileImage")

            // Start the Intent with the animation
            startActivity(intent, options.toBundle())
        }
    }

    /**
     * For locked users a premium bubble is attached as the action view of the backup and Excel
     * items. Tapping the bubble runs the same handler as selecting the item. The version line
     * appends the device API level after a dash, and tapping the dialogs label opens
     * DialogTestActivity.
     */
    private fun initializeNavigationView() {
        navigationView = findViewById<NavigationView>(R.id.nav_view)
        navigationView?.setNavigationItemSelectedListener(this)

        val menu = navigationView?.getMenu()
        val nav_backup: MenuItem? = menu?.findItem(R.id.nav_backup)
        val nav_excel: MenuItem? = menu?.findItem(R.id.nav_excel)

        // premium bubbles for the locked menu items
        if (!PremiumManager.isPremiumUnlocked()) {
            bubbleBackup = View.inflate(applicationContext, R.layout.nav_drawer_item_premium, null)
            var bubbleText =
                bubbleBackup?.findViewById<TextView>(R.id.bubble)
            bubbleText?.setOnClickListener(View.OnClickListener {
                processBackupClicked(
                    true
                )
            })
            bubbleExcel = View.inflate(applicationContext, R.layout.nav_drawer_item_premium, null)
            bubbleText =
                bubbleExcel?.findViewById<TextView>(R.id.bubble)
            bubbleText?.setOnClickListener(View.OnClickListener {
                processExcelClicked(
                    true
                )
            })
            nav_backup?.setActionView(bubbleBackup)
            nav_excel?.setActionView(bubbleExcel)
        }

        NavigationViewHeaderHelper.initializeHeader(navigationView, this)

        // remove translate option if there is perfect translation
        if (CountryHelper.isUserLanguageTranslationPerfect()) {
            val nav_translate = menu?.findItem(R.id.nav_translate)
            nav_translate?.setVisible(false)
        }

        // setting custom font to TextViews
        FontHelper.setFontToTextView(
            findViewById<TextView>(R.id.tv_follow_us),
            "Roboto-LightItalic.ttf"
        )

        // adding the version number
        val tv_version =
            navigationView?.findViewById<TextView>(R.id.tv_version)
        tv_version?.setText("v1.0.3" + "-" + android.os.Build.VERSION.SDK_INT)
        val tv_dialogs =
            if (navigationView == null) null else navigationView!!.findViewById<TextView>(R.id.tv_dialogs)
        tv_dialogs?.setOnClickListener(View.OnClickListener {
            startActivity(
                Intent(
                    applicationContext,
                    DialogTestActivity::class.java
                )
            )
        })
    }

    /**
     * The toggle is built without a toolbar, so it only drives the hamburger indicator; syncState
     * aligns that indicator with the drawer's current open or closed state. MainDrawerListener is
     * added as a second listener.
     */
    private fun initializeDrawerLayout() {
        drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        toggle = ActionBarDrawerToggle(
            this, drawer, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close
        )

        if (drawer != null) {
            drawer!!.addDrawerListener(toggle!!)
        }
        if (toggle != null) {
            toggle!!.syncState()
        }
        if (drawer != null) {
            drawer!!.addDrawerListener(MainDrawerListener())
        }

        initializeSocialMediaIcons()
    }

    /**
     * Tapping the version text opens the voucher dialog only when a network is available;
     * otherwise Helper shows a toast. The two follow buttons open the external Facebook and
     * Instagram pages.
     */
    private fun initializeSocialMediaIcons() {
        val activity: MainActivity = this
        val tv_bottom = findViewById<View>(R.id.tv_version)
        tv_bottom.setOnClickListener(View.OnClickListener {
            if (Helper.isNetworkAvailableIfNotShowToast(
                    activity
                )
            ) {
                RedeemVoucherManager.INSTANCE.showTypeInVoucherCodeDialog(activity)
            }
        })
        val btn_follow_facebook = findViewById<View>(R.id.btn_follow_facebook)
        btn_follow_facebook.setOnClickListener { FacebookHelper.openBirthdaysFacebookPage(activity) }
        val btn_follow_instagram =
            findViewById<View>(R.id.btn_follow_instagram)
        btn_follow_instagram.setOnClickListener { FacebookHelper.openBirthdaysInstagramPage(activity) }
    }

    /**
     * Back is consumed by the first match in this order: the premium dialog, selection mode, the
     * open add-button menu, the open drawer, the open search. Only when none apply does the
     * default back run.
     */
    override fun onBackPressed() {
        if (PremiumDialog.instance.isShown()) {
            // to hide dialog
            PremiumDialog.instance.hide()
        } else if (isSelectionModeOn) {
            isSelectionModeOn = false
            toggleToolbar(false)
        } else if (FABManager.isFabOpened()) {
            eventListFragment!!.hideAddButtonMenu()
        } else if (drawer!!.isDrawerOpen(GravityCompat.START)) {
            // hide drawer on back press if opened
            drawer!!.closeDrawer(GravityCompat.START)
        } else if (searchView!!.isSearchOpen()) {
            searchView!!.closeSearch()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Storing the items here enables toggleToolbarActions, which does nothing until they exist.
     * Binding the search item lets MaterialSearchView open from the action bar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_main, menu)
        selectAllItem = menu.findItem(R.id.action_select_all)
        vipItem = menu.findItem(R.id.action_vip)
        shareItem = menu.findItem(R.id.action_send_to_friends)
        searchItem = menu.findItem(R.id.action_search)
        deleteItem = menu.findItem(R.id.action_delete)
        filterItem = menu.findItem(R.id.action_filter)
        notificationItem = menu.findItem(R.id.action_notification)

        val item = menu.findItem(R.id.action_search)
        searchView!!.setMenuItem(item)
        return true
    }

    /**
     * The flag is set before the adapter is updated, so item bindings see the new mode. Entering
     * the mode shows the dummy toolbar with a count of 1, disables the hamburger and locks the
     * drawer closed; leaving reverses all three. Any exception, such as a missing fragment or
     * adapter, finishes the activity and starts a fresh one.
     */
    fun toggleToolbar(selectionModeOn: Boolean) {
        try {
            isSelectionModeOn = selectionModeOn

            eventListFragment!!.eventListAdapter.setSelectionMode(selectionModeOn)
            eventListFragment!!.eventListAdapter.notifyDataSetChanged()

            if (selectionModeOn) {
                toolbarDummy!!.setVisibility(View.VISIBLE)
                toolbarDummySetVip!!.setVisibility(View.VISIBLE)
                toolbarDummySelectedCount!!.setText("1")
                toggle!!.setDrawerIndicatorEnabled(false)
                drawer!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                toggleVipIcon()
            } else {
                toolbarDummy!!.setVisibility(View.GONE)
                toggle!!.setDrawerIndicatorEnabled(true)
                drawer!!.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            }
        } catch (e: Exception) {
            // restart the activity if the fragment or its adapter is not available
            this.finish()
            startActivity(
                Intent(
                    this.applicationContext,
                    MainActivity::class.java
                )
            )
        }

        allowLowerCaseTabs()
    }

    private var selectAllItem: MenuItem? = null


    private fun setToolbarDefaultTitle() {
        toolbar!!.setTitle("")
    }

    /**
     * Only premium users see the toggle state. When every selected event is already VIP, the half
     * star shows that the next press will clear VIP; otherwise the full star shows it will set VIP
     * on all.
     */
    fun toggleVipIcon() {
        if (PremiumManager.isPremiumUnlocked()) {
            if (allSelectedVip()) {
                toolbarDummySetVipIcon!!.setBackgroundResource(R.drawable.toolbar_dummy_ic_star_half)
            } else {
                toolbarDummySetVipIcon!!.setBackgroundResource(R.drawable.toolbar_dummy_ic_star_full)
            }
        }
    }

    /**
     * An empty selection returns true. Example: with selected events VIP, non-VIP, VIP, the loop
     * stops at the second one and returns false.
     */
    private fun allSelectedVip(): Boolean {
        var allSelectedVip = true
        for (event in eventListFragment!!.eventListAdapter.selectedEvents) {
            if (!event.isFavorite) {
                // at least one event is not vip, so you have to mark all
                // as vip when pressing one time
                allSelectedVip = false
                break
            }
        }
        return allSelectedVip
    }

    /**
     * Home leaves selection mode when it is on and otherwise toggles the drawer. Delete removes
     * each selected event from the database, invalidates the cache, leaves selection mode and
     * scrolls to the top. Select-all fills the selection from the cache's in-use list. Items that
     * do not return true here fall through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                // pressing on back button removes selection
                if (isSelectionModeOn) {
                    this.onBackPressed()
                } else {
                    if (drawer!!.isDrawerOpen(Gravity.LEFT)) {
                        drawer!!.closeDrawer(Gravity.LEFT, true)
                    } else {
                        drawer!!.openDrawer(Gravity.LEFT, true)
                    }
                }
            }
            R.id.action_delete -> {
                for (event in eventListFragment!!.eventListAdapter.selectedEvents) {
                    EventDao.deleteEvent(event)
                }
                EventListCache.instance.invalidate()
                toggleToolbar(false)
                eventListFragment!!.eventListAdapter.notifyDataSetChanged()
                eventListFragment!!.scrollToTop()
                return true
            }

            R.id.action_select_all -> {
                eventListFragment!!.eventListAdapter.selectedEvents.clear()

                // Uses the in-use list rather than all events, so only the events currently listed
                // are selected.
                eventListFragment!!.eventListAdapter.selectedEvents.addAll(
                    EventListCache.instance.inUseEventList
                )
                eventListFragment!!.eventListAdapter.notifyDataSetChanged()
                eventListFragment!!.updateSelectionModeToolbar()
            }

            R.id.action_search ->
                return true

            // VIP toggles as a group: if all selected events are VIP, all are cleared; otherwise
            // all are set. Example: two VIP and one non-VIP selected gives allSelectedVip false,
            // so all three become VIP and each is saved.
            R.id.action_vip -> {
                val allSelectedVip = allSelectedVip()
                for (event in eventListFragment!!.eventListAdapter.selectedEvents) {
                    event.setIsFavorite(!allSelectedVip)
                    event.saveVipStateInDatabase()
                }
                eventListFragment!!.updateSelectionModeToolbar()
                eventListFragment!!.eventListAdapter.notifyDataSetChanged()
            }

            R.id.action_send_to_friends -> {
                shareEventsPressed()
                return true
            }

            // keepActivityOpen stops the following onStop from finishing this activity while the
            // tips screen is in front.
            R.id.action_notification -> {
                LH.log("heeere")
                keepActivityOpen = true
                startActivity(Intent(applicationContext, NotificationTipsActivity::class.java))
            }

            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Outside selection mode the general share dialog opens; inside it, only the selected events
     * are exported as an Excel file.
     */
    private fun shareEventsPressed() {
        AnalyticsHelper.logSimpleEvent(analytics, "share_pressed")
        if (!this.isSelectionModeOn) {
            DialogHelper.showShareDialog(this)
        } else {
            ExcelExportManager(
                this,
                eventListFragment!!.eventListAdapter.selectedEvents
            ).startExport()
        }
    }

    /**
     * Handles the dummy toolbar shown in selection mode. Delete asks for confirmation first and
     * does the deletion in the callback; when that leaves no events and premium or all cards are
     * still locked, the premium balloon is hidden. Favorite needs premium and otherwise opens the
     * premium dialog on the VIP page. Share exports the selection and then leaves selection mode.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.toolbar_dummy_back -> this.onBackPressed()
            R.id.toolbar_dummy_delete -> {
                val deleteItemsCallback = SingleButtonCallback { dialog, which ->
                    for (event in eventListFragment!!.eventListAdapter.selectedEvents) {
                        EventDao.deleteEvent(event)
                    }
                    EventListCache.instance.invalidate()
                    toggleTabLayout()
                    toggleToolbar(false)
                    eventListFragment!!.eventListAdapter.notifyDataSetChanged()
                    eventListFragment!!.scrollToTop()
                    if (EventListCache.instance.getAllEventList().size == 0
                        && (!PremiumManager.isPremiumUnlocked() || !PremiumManager.isAllCardsUnlocked())
                    ) {
                        eventListFragment!!.premiumBalloonLayout!!.setVisibility(View.GONE)
                    }
                }
                DialogHelper.showReallyDeleteMultipleEventsRational(this, deleteItemsCallback)
            }

            R.id.toolbar_dummy_select_all -> {
                eventListFragment!!.eventListAdapter.selectedEvents.clear()

                eventListFragment!!.eventListAdapter.selectedEvents.addAll(
                    EventListCache.instance.inUseEventList
                )
                eventListFragment!!.eventListAdapter.notifyDataSetChanged()
                eventListFragment!!.updateSelectionModeToolbar()
            }

            R.id.toolbar_dummy_favorite -> if (PremiumManager.isPremiumUnlocked()) {
                val allSelectedVip = allSelectedVip()
                for (event in eventListFragment!!.eventListAdapter.selectedEvents) {
                    event.setIsFavorite(!allSelectedVip)
                    event.saveVipStateInDatabase()
                }
                eventListFragment!!.updateSelectionModeToolbar()
                eventListFragment!!.eventListAdapter.notifyDataSetChanged()
            } else {
                PremiumManager.showPremiumDialog(
                    this,
                    PremiumDialogPage.PAGE_VIP,
                    PurchaseSource.MAINSCREEN_TOGGLED_EVENTS_VIP,
                    analytics
                )
            }

            R.id.toolbar_dummy_share -> if (eventListFragment!!.eventListAdapter.selectedEvents != null && !eventListFragment!!.eventListAdapter.selectedEvents.isEmpty()) {
                ExcelExportManager(
                    this,
                    eventListFragment!!.eventListAdapter.selectedEvents
                ).startExport()

                if (isSelectionModeOn) {
                    isSelectionModeOn = false
                    toggleToolbar(false)
                }
            }

            else -> {}
        }
    }

    /**
     * Feedback goes straight to an e-mail when reminders were once off, and otherwise opens the
     * feedback dialog. The missing-reminder, tutorial and settings items replace this activity's
     * own intent through setIntent before starting it, so later reads of intent
     * (checkForDestination, checkIfDirectlyShowGifts) see that new intent. The drawer closes
     * unless a premium dialog just set notCloseDrawer.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.getItemId()
        when (id) {
            R.id.nav_birthdays_on_facebook -> FacebookHelper.openBirthdaysFacebookPage(this)
            R.id.nav_feedback -> if (SettingsManager.wasReminderOffOneTime()) {
                MailHelper.createFeedbackMail(this)
            } else {
                FeedbackDialog.showFeedbackDialog(
                    this,
                    FeedbackDialogAction.FROM_MENU,
                    analytics
                )
            }

            R.id.nav_missing_reminder -> {
                keepActivityOpen = true
                setIntent(Intent(applicationContext, NotificationTipsActivity::class.java))
                startActivity(intent)
            }

            R.id.nav_excel -> processExcelClicked(true)
            R.id.nav_backup -> processBackupClicked(true)
            R.id.nav_activate_purchases -> PremiumManager.restorePurchases(this, true)
            R.id.nav_redeem_voucher -> if (Helper.isNetworkAvailableIfNotShowToast(this)) {
                RedeemVoucherManager.INSTANCE.showTypeInVoucherCodeDialog(this)
            }

            R.id.nav_tutorial -> {
                setIntent(Intent(applicationContext, TutorialActivity::class.java))
                startActivity(intent)
                // Finishing here leaves the tutorial as the only screen.
                finish()
            }

            R.id.nav_help -> DialogHelper.showHelpDialog(this, analytics)
            R.id.nav_settings -> {
                keepActivityOpen = true
                setIntent(Intent(applicationContext, SettingsActivity::class.java))
                startActivity(intent)
            }

            R.id.nav_notification -> {
                val intent = Intent(applicationContext, SettingsActivity::class.java)
                intent.putExtra("showOnlyNotificationSettings", true)
                startActivity(intent)
            }

            R.id.nav_translate -> DialogHelper.showTranslateDialog(this)
        }
        if (!notCloseDrawer) {
            val drawer = findViewById<View>(R.id.drawer_layout) as DrawerLayout
            drawer.closeDrawer(GravityCompat.START)
        } else {
            notCloseDrawer = false
        }
        return true
    }


    /**
     * After 800 ms the tap-target flags are reset and the add-button menu closes. The filter
     * action is shown unless the UI refresh is being suppressed for a return from another
     * activity.
     */
    private fun processOpenPageGifts() {
        CoroutineScope(Dispatchers.Main).launch {
            delay(800)

            if (eventListFragment != null) {
                eventListFragment!!.tapTargetAlreadyShown = false
            }
            if (eventListFragment != null) {
                eventListFragment!!.tappedInTapTarget = false
            }
            if (eventListFragment != null) {
                eventListFragment!!.hideAddButtonMenu()
            }
            if (!returnFromActivityAndDoNotRefreshUIElementsOnResume) {
                toggleToolbarActions(2)
            }
        }
    }

    private fun processOpenPageCards() {
        toggleToolbarActions(1)
        cardFragment!!.becomeActive()
        AnalyticsHelper.logSimpleEvent(analytics, "cards_tab_opened")
    }

    /**
     * The 300 ms delay gives the fragment time to be ready before its first-launch prompt check
     * runs.
     */
    private fun processOpenPageBirthdays() {
        AnalyticsHelper.logScreen(analytics, this, "screen_birthday_list")
        toggleToolbarActions(0)
        CoroutineScope(Dispatchers.Main).launch {
            delay(300)
            eventListFragment!!.checkIfShowFirstLaunchPrompt()
        }
    }

    /**
     * Creates a backup: premium users get a storage permission request with code 114, which
     * permissionsGranted turns into startBackup; others see the backup premium page.
     */
    fun processCreateBackupClicked() {
        if (PremiumManager.isPremiumUnlocked()) {
            requestPermissions(
                114,
                arrayOf(Permission.WRITE_EXTERNAL_STORAGE)
            )
        } else {
            PremiumManager.showPremiumDialog(
                this,
                PremiumDialogPage.PAGE_BACKUP,
                PurchaseSource.BACKUPSCREEN_ADD_BUTTON_BACKUP,
                analytics
            )
        }
    }

    /**
     * Restores a backup: code 115 leads to the restore dialog. The premium dialog uses the same
     * purchase source as creating a backup.
     */
    fun processRestoreBackupClicked() {
        if (PremiumManager.isPremiumUnlocked()) {
            requestPermissions(
                115,
                arrayOf(Permission.WRITE_EXTERNAL_STORAGE)
            )
        } else {
            PremiumManager.showPremiumDialog(
                this,
                PremiumDialogPage.PAGE_BACKUP,
                PurchaseSource.BACKUPSCREEN_ADD_BUTTON_BACKUP,
                analytics
            )
        }
    }

    /**
     * Code 113 leads to processExcelImportButtonClick once storage access is granted.
     */
    fun processExcelImportClicked() {
        if (PremiumManager.isPremiumUnlocked()) {
            requestPermissions(
                113,
                arrayOf(Permission.WRITE_EXTERNAL_STORAGE)
            )
        } else {
            PremiumManager.showPremiumDialog(
                this,
                PremiumDialogPage.PAGE_EXCEL,
                PurchaseSource.BACKUPSCREEN_ADD_BUTTON_EXCEL,
                analytics
            )
        }
    }

    /**
     * Code 112 leads to startExcelExport, which exports every event.
     */
    fun processExcelExportClicked() {
        if (PremiumManager.isPremiumUnlocked()) {
            requestPermissions(
                112,
                arrayOf(Permission.WRITE_EXTERNAL_STORAGE)
            )
        } else {
            PremiumManager.showPremiumDialog(
                this,
                PremiumDialogPage.PAGE_EXCEL,
                PurchaseSource.BACKUPSCREEN_ADD_BUTTON_EXCEL,
                analytics
            )
        }
    }

    /**
     * Code 107 opens the backup chooser after the grant. When premium is locked, the purchase
     * source tells drawer taps apart from add-button taps, and the drawer is kept open behind the
     * dialog.
     */
    fun processBackupClicked(menuClicked: Boolean) {
        if (PremiumManager.isPremiumUnlocked()) {
            requestPermissions(
                107,
                arrayOf(Permission.WRITE_EXTERNAL_STORAGE)
            )
        } else {
            PremiumManager.showPremiumDialog(
                this,
                PremiumDialogPage.PAGE_BACKUP,
                if (menuClicked) PurchaseSource.MAINSCREEN_NAV_BACKUP else PurchaseSource.MAINSCREEN_ADD_BUTTON_BACKUP,
                analytics
            )
            this.notCloseDrawer = true
        }
    }

    /**
     * Code 106 opens the Excel chooser after the grant; the locked path mirrors
     * processBackupClicked.
     */
    fun processExcelClicked(menuClicked: Boolean) {
        if (PremiumManager.isPremiumUnlocked()) {
            requestPermissions(
                106,
                arrayOf(Permission.WRITE_EXTERNAL_STORAGE)
            )
        } else {
            PremiumManager.showPremiumDialog(
                this,
                PremiumDialogPage.PAGE_EXCEL,
                if (menuClicked) PurchaseSource.MAINSCREEN_NAV_EXCEL else PurchaseSource.MAINSCREEN_ADD_BUTTON_EXCEL,
                analytics
            )
            this.notCloseDrawer = true
        }
    }

    /**
     * Index 0 of the array starts an Excel import, and any other index starts an export.
     */
    private fun showExcelSelection() {
        val activity: MainActivity = this
        MaterialAlertDialogBuilder(this)
            .setItems(
                R.array.navDrawerExcel,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    if (which == 0) {
                        activity.processExcelImportButtonClick()
                    } else {
                        startExcelExport()
                    }
                }).show()
    }

    /**
     * In this array index 0 creates a backup and any other index restores, the reverse order of
     * the Excel chooser.
     */
    private fun showBackupSelection() {
        val activity: MainActivity = this
        MaterialAlertDialogBuilder(this)
            .setItems(
                R.array.navDrawerBackup,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    if (which == 0) {
                        startBackup()
                    } else {
                        activity.processBackupImportButtonClick()
                    }
                }).show()
    }

    /**
     * Picking a file sets the static flag so that the onResume after the picker skips the UI
     * refresh. The neutral button opens the instruction address from a string resource in a
     * browser through ACTION_VIEW.
     */
    private fun processExcelImportButtonClick() {
        val activity: MainActivity = this
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.excel_import_file_dialog_title)
            .setMessage(R.string.excel_import_file_dialog_message)
            .setPositiveButton(
                R.string.excel_import_file_dialog_button_pick, { dialog: DialogInterface?, which: Int ->
                    MainActivity.returnFromActivityAndDoNotRefreshUIElementsOnResume = true
                    activity.startPickingFile(SELECT_EXCEL_FILE_REQUEST_CODE)
                })
            .setNegativeButton(
                R.string.dialog_cancel,
                { dialog: DialogInterface?, which: Int -> })
            .setNeutralButton(
                R.string.excel_import_file_dialog_button_instruction,
                { dialog: DialogInterface?, which: Int ->
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(activity.getString(R.string.excel_import_instruction))
                        )
                    )
                }).show()
    }

    /**
     * The positive button starts the file picker with the backup request code, whose result is
     * handled in onActivityResult.
     */
    private fun processBackupImportButtonClick() {
        val activity: MainActivity = this
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.backup_restore_dialog_title)
            .setMessage(R.string.backup_restore_dialog_message)
            .setPositiveButton(
                R.string.backup_restore_dialog_button_pick, { dialog: DialogInterface?, which: Int ->
                    activity.startPickingFile(SELECT_BACKUP_FILE_REQUEST_CODE)
                })
            .setNegativeButton(
                R.string.dialog_cancel,
                { dialog: DialogInterface?, which: Int -> })
            .show()
    }

    private fun startExcelExport() {
        ExcelExportManager(this, EventListCache.instance.getAllEventList()).startExport()
    }

    private fun startBackup() {
        BackupExportManager(this).backupAllAppData()
    }

    /**
     * Both branches build the same ACTION_GET_CONTENT intent that accepts any MIME type.
     * keepActivityOpen stops onStop from finishing the activity while the picker covers it.
     */
    private fun startPickingFile(requestCode: Int) {
        val intent: Intent

        // let the user pick any file with ACTION_GET_CONTENT
        if (AndroidVersionHelper.supportsKitkat()) {
            intent = Intent()
            intent.setType("*/*")
            intent.setAction(Intent.ACTION_GET_CONTENT)
        } else {
            intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.setType("*/*")
        }
        keepActivityOpen = true
        startActivityForResult(intent, requestCode)
    }

    /**
     * File picks are handled only with RESULT_OK and data present, and the URI string is passed on
     * to the matching import manager.
     */
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, resultData: Intent?) {
        super.onActivityResult(requestCode, resultCode, resultData)

        // A cancelled pick is ignored. The Facebook login result is handled whatever the result
        // code.
        if (SELECT_EXCEL_FILE_REQUEST_CODE == requestCode && resultCode == RESULT_OK && resultData != null) {
            handleSelectedExcelFile(resultData.dataString!!)
        } else if (SELECT_BACKUP_FILE_REQUEST_CODE == requestCode && resultCode == RESULT_OK && resultData != null) {
            LH.log("yes")
            handleSelectedBackupFile(resultData.dataString!!)
        } else if (FB_LOGIN_REQUEST_CODE == requestCode) {
            FacebookImportManager.refreshLoginSection(this, fbDialog)
        }
    }

    /**
     * The import manager gets the fragment so it can refresh the list once the import is done.
     */
    private fun handleSelectedExcelFile(uriString: String) {
        val im =
            ExcelImportManager(this, uriString, eventListFragment)
        im.startImport(Uri.parse(uriString))
    }

    private fun handleSelectedBackupFile(uriString: String) {
        BackupImportManager(this).restoreFromBackup(uriString)
    }

    /**
     * PREMIUM_ONLY and PREMIUM_AND_CARDS restart with the pro dialog, and CARDS_ONLY restarts
     * without it. Any other product counts as a single card purchase and is passed to the card
     * fragment with its sku.
     */
    override fun handleInAppPurchaseSuccessful(sku: String, product: PremiumDialog.Product) {
        LH.log("purchase in main $sku")
        if (product == PremiumDialog.Product.PREMIUM_ONLY) {
            restartApp(true)
        } else if (product == PremiumDialog.Product.CARDS_ONLY) {
            restartApp(false)
        } else if (product == PremiumDialog.Product.PREMIUM_AND_CARDS) {
            restartApp(true)
        } else {
            unlockCardsWithSku(sku)
        }
    }

    /**
     * Starts a fresh MainActivity and finishes this one, so every screen element is rebuilt with
     * the new unlock state.
     */
    private fun restartApp(showProDialog: Boolean) {
        val birthdayApp =
            Intent(applicationContext, MainActivity::class.java)
        if (showProDialog) {
            birthdayApp.putExtra("proActivated", true)
        }
        startActivity(birthdayApp)
        finish()
    }

    private fun unlockCardsWithSku(sku: String) {
        // purchase was in-app
        cardFragment!!.handleInAppPurchaseSuccessful(sku, null)
    }

    /**
     * After the buying dialog only billing is reinitialised and the rest is skipped. Otherwise the
     * tabs are refreshed unless a return is suppressing it, and a missing list adapter is rebuilt.
     * Both return flags are then cleared, so each affects only one resume. After that come the
     * delayed gift check, at most one kind of pop-up, billing setup, destination routing and app
     * coloring.
     */
    override fun onResume() {
        super.onResume()
        LH.log("RESUME MAIN")
        if (openedBuyingDialogAndNotRefreshTabsAfter) {
            openedBuyingDialogAndNotRefreshTabsAfter = false
            initializeIab()
            allowLowerCaseTabs()
            return
        }
        if (!returnFromActivityAndDoNotRefreshUIElementsOnResume) {
            refreshTabs()
        }

        // rebuild the event list adapter if it is missing
        if (eventListFragment!!.eventListAdapter == null) {
            eventListFragment!!.initializeEventListAdapter()
        }

        if (returnFromEventDetailToFindGifts) {
            toggleToolbarActions(2)
        }

        returnFromActivityAndDoNotRefreshUIElementsOnResume = false
        returnFromEventDetailToFindGifts = false

        // handle a direct gift opening from a notification
        CoroutineScope(Dispatchers.Main).launch {
            delay(500)
            this@MainActivity.checkIfDirectlyShowGifts()
        }

        // set when a feedback dialog is shown on this resume
        var showFeedbackDialog = false

        if (JUST_ADDED_MANUALLY_CONTACT) {
            JUST_ADDED_MANUALLY_CONTACT = false
            // ensure to show the dialog only after x ("5") contacts are manually added
            val manuallyAddedEventCount: Int =
                EventListCache.instance.countManuallyAddedEvents()
            // Equality means only the fifth manual add can trigger the prompt. Example: with a
            // count of 6 nothing happens, and the pref stops a repeat if the count drops back to
            // 5.
            if (manuallyAddedEventCount == 5) {
                if (!SettingsManager.instance.getPrefs()
                        .getBoolean("askedForRatingAfterXManualContact", false)
                ) {
                    SettingsManager.instance.getPrefs().edit()
                        .putBoolean("askedForRatingAfterXManualContact", true)
                        .commit()
                    showFeedbackDialog = true
                    FeedbackDialog.eventTriggeredForShowingFeedbackDialog(
                        FeedbackDialogAction.ADDED_X_CONTACT_MANUALLY,
                        this,
                        analytics
                    )
                }
            }
        }
        // The import flag is consumed here, and the pref limits this feedback prompt to one
        // occurrence.
        if (JUST_IMPORTED_FROM_FB) {
            JUST_IMPORTED_FROM_FB = false
            if (!SettingsManager.instance
                    .getPrefs().getBoolean("askedForRatingAfterFBImport", false)
            ) {
                SettingsManager.instance.getPrefs().edit()
                    .putBoolean("askedForRatingAfterFBImport", true).commit()
                showFeedbackDialog = true
                FeedbackDialog.eventTriggeredForShowingFeedbackDialog(
                    FeedbackDialogAction.IMPORTED_FACEBOOK_FRIENDS,
                    this,
                    analytics
                )
            }
        }

        // do not mix feedback dialog with other dialog to not disturb the user too much
        if (!showFeedbackDialog) {
            DialogHelper.handleDialogShowing(this, analytics)
        }

        initializeIab()

        allowLowerCaseTabs()
        checkForDestination()

        colorActivityWithPersonalSelection()
    }

    // sets the appcolor to interface elements of the event list
    private fun colorActivityWithPersonalSelection() {
        SettingsManager.instance.colorActivityWithAppColor(this, toolbar)
        toolbarDummy!!.setBackgroundColor(Color.parseColor(SettingsManager.instance
            .appColor))
    }

    private fun colorTabs() {
        SettingsManager.instance.getAppColorOrNull()
    }

    /**
     * The "destination" extra is removed once read, so one intent is handled at most once. "cards"
     * switches to the card fragment. The two notification targets are throttled by 600000 ms,
     * which is 10 minutes. Example: tips shown at minute 0 are ignored at minute 5 and allowed
     * again at minute 11. Unknown values do nothing.
     */
    private fun checkForDestination() {
        if (intent.getExtras() == null) {
            return
        }
        if (intent.getExtras()!!.containsKey("destination")) {
            val destination = intent.getExtras()!!
                .getString("destination")
            intent.removeExtra("destination")

            when (destination) {
                "default" -> {}
                "cards" -> openCardFragment()

                "notificationTips" -> {
                    // to prevent double opening from opening the app from
                    // the dialog which was fired by the notification
                    if (System.currentTimeMillis() - lastTimeTipsShownByNotification < 600000L) {
                        return
                    }
                    lastTimeTipsShownByNotification = System.currentTimeMillis()
                    val intent = Intent(applicationContext, NotificationTipsActivity::class.java)
                    startActivity(intent)
                }
                "notificationOff" -> {
                    // to prevent double opening from opening the app from
                    // the dialog which was fired by the notification
                    if (System.currentTimeMillis() - lastTimeReminderOffShown < 600000L) {
                        return
                    }
                    lastTimeReminderOffShown = System.currentTimeMillis()
                    startActivity(Intent(applicationContext, ReminderOffActivity::class.java))
                }
            }
        }
    }

    fun refreshTabs() {
        allowLowerCaseTabs()
    }

    /**
     * Without keepActivityOpen, an empty event list finishes the activity when it goes to the
     * background. This is skipped while the user is in the tap target and while the cards screen
     * is shown. keepActivityOpen spares exactly one stop and is then reset.
     */
    override fun onStop() {
        super.onStop()
        LH.log("stopped WHYEVER")
        if (keepActivityOpen) {
            LH.log("inhere")
            keepActivityOpen = false
        } else {
            if (EventListCache.instance.getAllEventList().isEmpty()) {
                if (!eventListFragment!!.tappedInTapTarget) {
                    // no finishing while the cards screen is shown
                    if (currentFragment == 1) {
                        return
                    }
                    LH.log("finished for")
                    this.finish()
                }
            }
        }
    }

    /**
     * Wrapping the base context routes view inflation through ViewPump's interceptors.
     */
    protected override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    fun showPhoneBookImportPreDialog() {
        DialogHelper.showSyncPhoneBookPreDialog(this, eventListFragment)
    }

    /**
     * The dialog is stored on the fragment so the fragment can update or dismiss it later.
     */
    fun showFacebookBookImportPreDialog() {
        eventListFragment!!.facebookDialog =
            FacebookImportManager.showImportDialog(this, eventListFragment)
    }

    /**
     * The list is refreshed twice: once after the cache is invalidated, and again after the in-use
     * list is cleared so it is rebuilt from the new data.
     */
    fun otherAppImported() {
        // prevent cache from being used again
        EventListCache.instance.invalidate()
        // refresh views
        refreshTabs()
        eventListFragment!!.refreshEventList()

        EventListCache.instance.setInUseEventList(null)
        eventListFragment!!.refreshEventList()
    }

    private fun allowLowerCaseTabs() {
    }

    /**
     * Called back by the billing singleton once it is ready, which triggers the one-time purchase
     * restore.
     */
    override fun handleInAppBillingInitialized() {
        restorePurchases()
    }

    /**
     * Shows the new-owner dialog only to installs whose first install time is earlier than a fixed
     * cut-off date, parsed as midnight in the default time zone. The check stops once the shown
     * key exists. A parse failure or a missing package is recorded as an analytics event instead
     * of a dialog.
     */
    private fun checkIfShowNewOwnerDialog() {
        if (SettingsManager.instance.prefs!!
                .contains("newOwnerDialogShown")
        ) {
            return
        }
        try {
            val releaseDate = "2023-03-02"
            val format = SimpleDateFormat("yyyy-MM-dd")
            val releaseDateLong = format.parse(releaseDate).getTime()
            val packageInfo =
                getPackageManager().getPackageInfo(getPackageName(), 0)
            val firstInstallTime = packageInfo.firstInstallTime
            if (firstInstallTime < releaseDateLong) {
                NewOwnerDialog.show(this)
            }
        } catch (ignore: Exception) {
            AnalyticsHelper.logSimpleEvent(analytics, "no_dialog_error")
        }
    }

    /**
     * These values live for the whole process, so they are shared across MainActivity instances
     * and written by other screens.
     */
    companion object {
        /**
         * Assigned in onCreate so other classes can reach the running main screen.
         */
        var instance: MainActivity? = null

        /**
         * Both start at 0, so the first notification-driven opening of each screen passes the
         * 10-minute throttle in checkForDestination.
         */
        private var lastTimeTipsShownByNotification: Long = 0
        private var lastTimeReminderOffShown: Long = 0

        /**
         * Request code for the Excel file pick, matched in onActivityResult.
         */
        private const val SELECT_EXCEL_FILE_REQUEST_CODE = 101
        const val REQUEST_CODE_BIRTHDAYS_HIBERNATION: Int = 106
        private const val SELECT_BACKUP_FILE_REQUEST_CODE = 105
        /**
         * onActivityResult refreshes the login section for this code whatever the result code is.
         */
        const val FB_LOGIN_REQUEST_CODE = 222

        // when set, onResume does not refresh the UI elements
        @JvmField var returnFromActivityAndDoNotRefreshUIElementsOnResume: Boolean = false
        /**
         * Makes the next onResume show the gift filter action; it is cleared on that same resume.
         */
        var returnFromEventDetailToFindGifts: Boolean = false

        // when set, onResume skips the tab refresh after the buying dialog
        var openedBuyingDialogAndNotRefreshTabsAfter: Boolean = false

        /**
         * Shared with dialogs and helpers that receive it as a parameter; set in onCreate.
         */
        @JvmField var analytics: FirebaseAnalytics? = null

        /**
         * Set after a contact is added manually; onResume consumes it to check the count for the
         * rating prompt.
         */
        @JvmField var JUST_ADDED_MANUALLY_CONTACT: Boolean = false

        /**
         * The import dialog whose login section is refreshed after the login screen returns.
         */
        @JvmField var fbDialog: MaterialDialog? = null

        /**
         * Set after an import of Facebook friends; onResume consumes it and may show the feedback
         * prompt once.
         */
        @JvmField var JUST_IMPORTED_FROM_FB: Boolean = false
    }
}
