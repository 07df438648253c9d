/*
 * Holds the birthday list screen together. onCreateView finds the views and wires the list,
 * bubble, balloon and add menu; onResume rebuilds the list from EventListCache and schedules the
 * first-launch prompt, which onPause cancels. Many public members are MainActivity's side of a
 * two-way contract: it may create the adapter before any view exists, answers this fragment's
 * permission requests by calling back into it, and switches selection mode. Import results arrive
 * on any thread and are posted to the main-thread handler before they touch views. Views stay null
 * until onCreateView, so public entry points check them first.
 */
package com.quadatra.alarm.reminderAlertv1.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionMenu;
import com.quadatra.alarm.reminderAlertv1.CreateEventActivity;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.adapter.EventListAdapter;
import com.quadatra.alarm.reminderAlertv1.contactManagement.FacebookImportManager;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FABManager;
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.ScrollToTopBubble;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.permissions.Permission;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Birthdays tab of MainActivity: the event list over EventListCache's in-use list, the
 * scroll-to-top bubble, the premium balloon and the add button menu (new birthday, new
 * anniversary, phone book import). Imports report back through notifyDataReady. It only works
 * inside MainActivity, which also receives the permission results its buttons ask for.
 */
public class EventListFragment extends Fragment implements NotificationRecipient {

    /**
     * Permission request codes MainActivity.permissionsGranted answers: 103 opens the add menu,
     * 104 the phone book import dialog.
     */
    private static final int REQUEST_CODE_ADD_BUTTON = 103;
    private static final int REQUEST_CODE_PHONE_BOOK_IMPORT = 104;

    /**
     * Dip the list must be scrolled down before the scroll-to-top bubble may appear.
     */
    private static final int SCROLL_TO_TOP_BUBBLE_OFFSET = 600;
    /**
     * Milliseconds between onResume and the first-launch prompt check; onPause removes a check
     * that is still pending.
     */
    private static final long FIRST_LAUNCH_PROMPT_DELAY = 300;

    /**
     * Read and driven directly by MainActivity and the list's view holders. It is created before
     * the view when MainActivity asks for it in onResume.
     */
    public EventListAdapter eventListAdapter;

    /**
     * "Get premium" balloon over the list, shown while events exist and not everything is bought.
     */
    public View premiumBalloonLayout;

    /**
     * The first-launch prompt was shown during this fragment's life; MainActivity resets it.
     */
    public boolean tapTargetAlreadyShown = false;

    /**
     * The user went for the add button, through the first-launch prompt or directly. While it is
     * set, MainActivity.onStop does not finish an empty list, so the create screen can return.
     */
    public boolean tappedInTapTarget = false;

    /**
     * The Facebook import dialog MainActivity opened for this list, kept while it may be shown.
     */
    public MaterialDialog facebookDialog;

    private RecyclerView eventList;
    private TextView emptyText;
    private FloatingActionMenu addButtonMenu;
    private ScrollToTopBubble scrollToTopBubble;
    /**
     * Set when the Facebook dialog is requested while the fragment is not resumed; onResume shows
     * the dialog once and clears the flag.
     */
    private boolean showFacebookImportDialogOnResume = false;
    /**
     * Main-looper handler for the delayed prompt check, the prompt's delayed add-button tap and
     * the posted import results.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable so removeCallbacks in onPause cancels the very object that postDelayed
     * received.
     */
    private final Runnable firstLaunchPromptCheck = this::checkIfShowFirstLaunchPrompt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_event_list, container, false);
        eventList = view.findViewById(R.id.event_list_recycler);
        emptyText = view.findViewById(R.id.event_list_empty_text);
        premiumBalloonLayout = view.findViewById(R.id.event_list_premium_balloon);
        addButtonMenu = view.findViewById(R.id.event_list_add_button);

        initializeEventList(view);
        initializeAddButton(view);
        premiumBalloonLayout.setOnClickListener(v -> PremiumManager.showPremiumDialog(getActivity(),
                PremiumManager.PurchaseSource.MAINSCREEN_PREMIUM_BALLOON, MainActivity.analytics));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events may have been added, edited or deleted on another screen meanwhile.
        refreshEventList();

        // The flag is cleared before the dialog is shown, so a later resume does not show it
        // again.
        if (showFacebookImportDialogOnResume) {
            showFacebookImportDialogOnResume = false;
            showFacebookImportDialog();
        }
        // Posted on every resume; tapTargetAlreadyShown and the stored setting keep the prompt to
        // one showing.
        handler.postDelayed(firstLaunchPromptCheck, FIRST_LAUNCH_PROMPT_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(firstLaunchPromptCheck);
        // An open menu would leave FABManager open for the next screen's back press.
        hideAddButtonMenu();
    }

    private void initializeEventList(View view) {
        eventList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter outlives the view: when MainActivity already created it, the new
        // RecyclerView only gets it attached.
        if (eventListAdapter == null) {
            initializeEventListAdapter();
        } else {
            eventList.setAdapter(eventListAdapter);
        }

        // The bubble receives this fragment as a NotificationRecipient, and handleDataReady
        // answers SCROLL_TO_TOP with a smooth scroll to the start.
        scrollToTopBubble = new ScrollToTopBubble(view, eventList, this, SCROLL_TO_TOP_BUBBLE_OFFSET);
        eventList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // dy is negative while the list moves up towards its start, which is when the
                // bubble is offered.
                scrollToTopBubble.handleScrolling(recyclerView.computeVerticalScrollOffset(), dy, false);
            }
        });
    }

    public void initializeEventListAdapter() {
        // Past-birthdays mode is taken from the setting as soon as the adapter exists.
        eventListAdapter = new EventListAdapter(this);
        eventListAdapter.setPastBirthdaysMode(isPastBirthdaysSettingOn());
        // eventList is null when MainActivity calls this before onCreateView; initializeEventList
        // attaches the adapter later.
        if (eventList != null) {
            eventList.setAdapter(eventListAdapter);
        }
    }

    /**
     * Rebuilds the in-use list from the cached events (the past-birthdays setting may have changed)
     * and redraws the list, its empty text and the premium balloon.
     */
    public void refreshEventList() {
        if (eventListAdapter == null) {
            initializeEventListAdapter();
        }
        // Clearing the in-use list starts the rebuild; getInUseEventList below then reads the
        // fresh list.
        EventListCache.instance.setInUseEventList(null);
        eventListAdapter.setPastBirthdaysMode(isPastBirthdaysSettingOn());
        eventListAdapter.notifyDataSetChanged();

        boolean listEmpty = EventListCache.instance.getInUseEventList().isEmpty();
        // The views may still be null when MainActivity refreshes before onCreateView, hence the
        // checks.
        if (emptyText != null) {
            emptyText.setVisibility(listEmpty ? View.VISIBLE : View.GONE);
        }
        if (premiumBalloonLayout != null) {
            boolean everythingBought = PremiumManager.isPremiumUnlocked() && PremiumManager.isAllCardsUnlocked();
            // With 3 events and premium unlocked but not all cards, the balloon shows; with 0
            // events it is hidden whatever was bought.
            premiumBalloonLayout.setVisibility(!listEmpty && !everythingBought ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isPastBirthdaysSettingOn() {
        // Off when the setting was never stored.
        return SettingsManager.instance.getBPref(SettingsManager.Settings.PAST_BIRTHDAYS, false);
    }

    public void scrollToTop() {
        if (eventList != null) {
            eventList.scrollToPosition(0);
        }
        // Jumps without animation, unlike the smooth scroll for SCROLL_TO_TOP, and hides the
        // bubble since the list is now at its start.
        hideScrollToTopBubble();
    }

    private void hideScrollToTopBubble() {
        // Toggled only while visible, so a hidden bubble is not toggled again.
        if (scrollToTopBubble != null && scrollToTopBubble.getScrollToTopBubbleView().getVisibility() == View.VISIBLE) {
            Helper.toggleScrollBubble(scrollToTopBubble.getScrollToTopBubbleView(), false);
        }
    }

    // ---------------------------------------------------------------- add button

    private void initializeAddButton(View view) {
        addButtonMenu.setClosedOnTouchOutside(true);
        // The open state is mirrored into FABManager, which MainActivity's back press reads.
        addButtonMenu.setOnMenuToggleListener(opened -> FABManager.toggleFab(opened));
        // Replaces the menu's own toggle: opening goes through the permission request first.
        addButtonMenu.setOnMenuButtonClickListener(v -> onAddButtonClicked());

        view.findViewById(R.id.event_list_add_birthday).setOnClickListener(v -> startCreateEventScreen(EventType.BIRTHDAY));
        view.findViewById(R.id.event_list_add_anniversary).setOnClickListener(v -> startCreateEventScreen(EventType.ANNIVERSARY));
        view.findViewById(R.id.event_list_import_phone_book).setOnClickListener(v -> startPhoneBookImport());
    }

    /**
     * New events may get an avatar copied into the app's storage, so the storage permission is
     * asked first, like the edit screen does (request 103). MainActivity answers with
     * showAddButtonOptions, at once when the permission is already granted or not needed.
     */
    private void onAddButtonClicked() {
        // A tap on the open menu only closes it; no new permission request goes out.
        if (addButtonMenu != null && addButtonMenu.isOpened()) {
            hideAddButtonMenu();
            return;
        }
        // Set before the permission request goes out, since the create screen may follow from it.
        tappedInTapTarget = true;
        getMainActivity().requestPermissions(REQUEST_CODE_ADD_BUTTON, new Permission[]{Permission.WRITE_EXTERNAL_STORAGE});
    }

    public void showAddButtonOptions() {
        // Skipped when the fragment has no view or the menu is already open, because MainActivity
        // may call this at any time.
        if (addButtonMenu == null || getView() == null || addButtonMenu.isOpened()) {
            return;
        }
        addButtonMenu.open(true);
    }

    public void hideAddButtonMenu() {
        if (addButtonMenu != null && addButtonMenu.isOpened()) {
            addButtonMenu.close(true);
        }
        // Reported as closed even when the menu was not open, so FABManager never stays marked
        // open.
        FABManager.toggleFab(false);
    }

    private void startCreateEventScreen(EventType eventType) {
        hideAddButtonMenu();
        // Any type other than BIRTHDAY is logged as an anniversary press.
        logEvent(eventType == EventType.BIRTHDAY ? AnalyticsHelper.EVENT_ADD_BIRTHDAY_PRESSED : AnalyticsHelper.EVENT_ADD_ANNIVERSARY_PRESSED);

        Intent intent = new Intent(getActivity(), CreateEventActivity.class);
        // The type is passed by its id under the key eventToCreateType, not as the enum itself.
        intent.putExtra("eventToCreateType", eventType.getId());
        startActivity(intent);
    }

    /**
     * Reading the contacts needs their permission; MainActivity answers request 104 with the
     * phone book sync dialog, which reports back here with PHONE_BOOK_SYNCED.
     */
    private void startPhoneBookImport() {
        hideAddButtonMenu();
        logEvent(AnalyticsHelper.EVENT_IMPORT_PHONE_CONTACTS_PRESSED);
        getMainActivity().requestPermissions(REQUEST_CODE_PHONE_BOOK_IMPORT, new Permission[]{Permission.READ_CONTACTS});
    }

    /**
     * While the list is empty, points at the add button once per fragment life, until the user
     * has tapped it from the prompt (EVENT_LIST_FAB_HINT_SHOWN).
     */
    public void checkIfShowFirstLaunchPrompt() {
        // isResumed stops a delayed post that lands after a pause; requireActivity below needs an
        // attached fragment.
        if (tapTargetAlreadyShown || !isResumed() || addButtonMenu == null || getView() == null) {
            return;
        }
        // The stored flag is set only when the prompt's focal point is pressed, so a prompt
        // dismissed any other way can return in a later fragment life.
        if (SettingsManager.instance.getBPref(SettingsManager.Settings.EVENT_LIST_FAB_HINT_SHOWN, false)) {
            return;
        }
        if (!EventListCache.instance.getInUseEventList().isEmpty()) {
            return;
        }
        // Marked before showing, so a second queued check cannot stack another prompt.
        tapTargetAlreadyShown = true;

        new MaterialTapTargetPrompt.Builder(requireActivity())
                .setTarget(addButtonMenu.getMenuIconView())
                .setPrimaryText(getString(R.string.event_list_tap_target_primary))
                .setSecondaryText(getString(R.string.event_list_tap_target_secondary))
                .setBackgroundColour(ContextCompat.getColor(requireContext(), R.color.colorPrimary))
                .setPromptStateChangeListener((prompt, state) -> {
                    // All other prompt states are ignored.
                    if (state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                        tappedInTapTarget = true;
                        SettingsManager.instance.setPref(SettingsManager.Settings.EVENT_LIST_FAB_HINT_SHOWN, true);
                        // Lets the prompt finish before the menu opens under it.
                        handler.postDelayed(this::onAddButtonClicked, 200);
                    }
                })
                .show();
    }

    /**
     * The Facebook import is switched off (FacebookHelper.isImportNOTWorking), so like the help
     * menu this then tells the user it is not supported.
     */
    public void showFacebookImportDialogWhenAttached() {
        // When not resumed, the request is parked and onResume shows the dialog.
        if (isResumed()) {
            showFacebookImportDialog();
        } else {
            showFacebookImportDialogOnResume = true;
        }
    }

    private void showFacebookImportDialog() {
        if (FacebookHelper.isImportNOTWorking()) {
            FacebookImportManager.showFacebookNotSupportedDialog(requireActivity());
        } else {
            getMainActivity().showFacebookBookImportPreDialog();
        }
    }

    // ---------------------------------------------------------------- selection mode

    /**
     * MainActivity switches the adapter and its toolbar; the add menu closes.
     */
    public void toggleSelectionMode(boolean selectionModeOn) {
        // Entering and leaving selection mode both close the add menu.
        hideAddButtonMenu();
        getMainActivity().toggleToolbar(selectionModeOn);
    }

    /**
     * Shows how many events are selected and the matching VIP icon.
     */
    public void updateSelectionModeToolbar() {
        MainActivity mainActivity = getMainActivity();
        // Any of these can be null early on or after detach; nothing is updated then.
        if (mainActivity == null || eventListAdapter == null || eventListAdapter.selectedEvents == null) {
            return;
        }
        TextView selectedCount = mainActivity.getToolbarDummySelectedCount();
        if (selectedCount != null) {
            selectedCount.setText(String.valueOf(eventListAdapter.selectedEvents.size()));
        }
        mainActivity.toggleVipIcon();
    }

    public void toggleVipIcon() {
        MainActivity mainActivity = getMainActivity();
        if (mainActivity != null) {
            mainActivity.toggleVipIcon();
        }
    }

    /**
     * The list header counts as a tap outside the add menu.
     */
    public void headerClicked() {
        hideAddButtonMenu();
    }

    // ---------------------------------------------------------------- results

    /**
     * Imports call this from their worker threads, so the work is posted to the UI thread.
     */
    @Override
    public void notifyDataReady(final NotificationCode code) {
        // Posting also moves the work out of the caller's stack, even when the caller is already
        // on the main thread.
        handler.post(() -> handleDataReady(code));
    }

    private void handleDataReady(NotificationCode code) {
        LH.log("event list notified: " + code);
        switch (code) {
            case PHONE_BOOK_SYNCED:
            case EXCEL_IMPORTED:
            case FACEBOOK_IMPORTED:
            case FACEBOOK_PICTURES_IMPORTED:
                // The cache is invalidated again before the refresh, so the list reads the state
                // the import left in the database.
                EventListCache.instance.invalidate();
                refreshEventList();
                scrollToTop();
                break;
            case SCROLL_TO_TOP:
                if (eventList != null) {
                    // Smooth scroll here, whereas scrollToTop jumps.
                    eventList.smoothScrollToPosition(0);
                }
                hideScrollToTopBubble();
                break;
            default:
                break;
        }
    }

    private void logEvent(String eventName) {
        // Nothing is logged while MainActivity.analytics is null.
        if (MainActivity.analytics != null) {
            AnalyticsHelper.logSimpleEvent(MainActivity.analytics, eventName);
        }
    }

    private MainActivity getMainActivity() {
        // Casts whatever hosts the fragment: a host other than MainActivity throws
        // ClassCastException here, and the result is null once the fragment is detached.
        return (MainActivity) getActivity();
    }
}
