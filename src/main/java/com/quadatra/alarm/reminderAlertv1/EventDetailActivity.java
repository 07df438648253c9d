/*
 * Shows the detail screen for one event looked up in the shared event cache by the "eventId"
 * intent extra. The screen has a header image revealed with a circular animation, then the name,
 * date, zodiac sign, notes and contact actions (call, SMS, WhatsApp, Telegram, mail, Facebook,
 * Messenger, card). The contact actions appear both in a floating action menu and in a bottom
 * sheet. onCreate builds the two bottom sheets, resolves the event, and then either enters the
 * one-click congratulation path or wires up the views; onResume resolves the event again from the
 * current intent and refills the content. Notes are stored on the event as a JSON string whose
 * "content" array holds {text, timestamp} objects, and each change rewrites that string, saves it
 * and rebuilds the note views. The contacts permission, request code 108, starts a background
 * lookup of a WhatsApp number; the result either reveals the WhatsApp buttons or, in one-click
 * mode, jumps straight into a chat and closes the screen.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.animation.Animator;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.adapter.PremiumDialogViewPagerAdapter;
import com.quadatra.alarm.reminderAlertv1.cards.CardTemplateCache;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.AndroidVersionHelper;
import com.quadatra.alarm.reminderAlertv1.helper.ColorHelper;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.EditEventActivityHelper;
import com.quadatra.alarm.reminderAlertv1.helper.EventHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FABManager;
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.IabHandler;
import com.quadatra.alarm.reminderAlertv1.helper.ImageHelper;
import com.quadatra.alarm.reminderAlertv1.helper.InAppBillingSingleton;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.MailHelper;
import com.quadatra.alarm.reminderAlertv1.helper.PremiumManager;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.VipHelper;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.FeedbackDialog;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.quadatra.alarm.reminderAlertv1.importExport.ExcelExportManager;
import com.quadatra.alarm.reminderAlertv1.notification.NotificationHelper;
import com.quadatra.alarm.reminderAlertv1.permissions.Permission;
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

/**
 * Registered as the click listener for the floating menu buttons and the contact-info FAB, and as
 * the purchase callback target through IabHandler.
 */
public class EventDetailActivity extends PermissionManagementActivity implements View.OnClickListener, IabHandler {

    /**
     * Milliseconds for the header circular reveal; it is also the delay passed to the handler in
     * showProfileImageDelayed.
     */
    private static final int circularRevealDuration = 500;
    /**
     * Milliseconds for the placeholder fade-out and the content fade-in.
     */
    private static final int showElementsDuration = 500;
    private BottomSheetDialog contactMenuBottomSheet;
    private View btnShare;
    private View btnEdit;
    private View btnDelete;
    private BottomSheetDialog contactInfoBottomSheet;
    View btnCall;
    View btnSms;
    View btnWhatsApp;
    View btnMail;
    View btnTelegram;
    View btnFacebook;
    View btnFacebookMessenger;
    View btnSendCard;
    private FloatingActionButton sendCardButton;
    private int statusBarColorNormal;
    private int statusBarColorTranslucent;
    private int toolBarColorNormal;
    private int toolBarColorTranslucent;
    private ImageView headerImage;
    private ImageView headerImagePlaceholder;
    private ImageView headerImageHiderWhileLoading;
    private View contentSection1;
    private View contentSection2;
    private Event eventToDisplay;
    private ShapeableImageView profileImage;
    private TextView nameTextView;
    private TextView showInformationField;
    private TextView birthdayTextView;
    /**
     * Static and shared across instances; it is reassigned in every onCreate and passed to every
     * analytics and premium-dialog call in this class.
     */
    public static FirebaseAnalytics analytics;
    private FloatingActionMenu showContactOptions;
    private FlowLayout notesList;
    private RelativeLayout newNoteButton;
    private ScrollView contentScrollView;
    private TextView zodiacSignTextView;
    private FloatingActionButton callButton;
    private FloatingActionButton smsButton;
    private FloatingActionButton telegramButton;
    private FloatingActionButton mailButton;
    private FloatingActionButton facebookButton;
    private FloatingActionButton facebookMessengerButton;
    private MenuItem vipMenuItem;
    /**
     * -1 means "not computed yet"; getToolbarContentGap fills it lazily because the toolbar has no
     * height before layout.
     */
    private int toolbarContentGap = -1;
    private MenuItem notificationItem;
    private FloatingActionButton showContactOptionsDummy;
    private Toolbar toolbar;
    /**
     * Set when the intent asks for the one-click congratulation flow. While it is true, onResume
     * skips building the screen, and the WhatsApp lookup result leads into a chat instead of
     * revealing buttons.
     */
    private boolean oneClickCongratulation = false;
    /**
     * Set only after the contacts permission (code 108) is denied outside one-click mode, so
     * refreshContactOptions stops asking again.
     */
    private boolean contactsPermissionDenied = false;
    private MenuItem openContactMenuItem;
    private ChipGroup notesChipGroup;
    private Chip addChipBtn;
    private FloatingActionButton whatsAppButton;
    private com.google.android.material.floatingactionbutton.FloatingActionButton contactInfoFab;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_detail_new);
        // Both sheets are created before anything else because initializeViews looks up their
        // child views and assigns click listeners to them.
        contactInfoBottomSheet = new BottomSheetDialog(this);
        contactInfoBottomSheet.setContentView(R.layout.bottom_sheet_contact_info);
        contactMenuBottomSheet = new BottomSheetDialog(this);
        contactMenuBottomSheet.setContentView(R.layout.bottom_sheet_event_menu);

        analytics = FirebaseAnalytics.getInstance(this);


        // No extras means no event id, so there is nothing to display.
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            finish();
            return;
        }

        obtainEventToDisplay(extras);

        // The cache returned nothing for the id, for example for an event deleted since the intent
        // was built.
        if (eventToDisplay == null) {
            finish();
            return;
        }

        // One-click mode returns before the toolbar and views are set up. onResume still runs
        // afterwards, which is why it checks the flag before calling initializeContent.
        if (checkIfOneClickCongratulation(getIntent())) {
            return;
        }

        AnalyticsHelper.logProfileOpened(analytics);


        toolbar = findViewById(R.id.toolbar);
        // An empty title keeps the action bar from showing the activity label over the header
        // image.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views must be bound before checkIfFromNotification, which may open the floating menu,
        // and before the first onResume fills content.
        initializeViews();
        checkIfFromNotification();

        initializeIAB();
    }

    private void initializeIAB() {
        InAppBillingSingleton.INSTANCE.newInstance(this, this);
    }

    /**
     * Returns true only for the one-click extra. It then dismisses the event's notification and
     * asks for contacts access; the flow continues in permissionsGranted or permissionsDenied with
     * code 108.
     */
    private boolean checkIfOneClickCongratulation(Intent intent) {
        if (intent.getBooleanExtra("oneClickCongratulation", false)) {
            AnalyticsHelper.logCongratulatePressed(analytics, true);
            oneClickCongratulation = true;

            NotificationHelper.hideNotification(getApplicationContext(), eventToDisplay.getId());
            requestPermissions(108, new Permission[]{Permission.READ_CONTACTS});

            return true;
        }
        return false;
    }

    /**
     * If the key is absent, eventToDisplay keeps its previous value, so a later onResume with a
     * key-less intent still shows the event already loaded.
     */
    private void obtainEventToDisplay(Bundle extras) {
        if (extras.containsKey("eventId")) {
            eventToDisplay = EventListCache.instance.getEventById(extras.getInt("eventId"));
        }
    }


    /**
     * Runs on every onResume, so each step here must tolerate repetition. The note list and
     * contact options are rebuilt from scratch rather than added to.
     */
    public void initializeContent() {
        revealHeaderImage();
        ImageHelper.loadEventImageToImageView(eventToDisplay, profileImage);
        nameTextView.setText(eventToDisplay.getName());
        String eventInformation = EventHelper.getDateInformation(this, eventToDisplay);
        showInformationField.setText(eventInformation);
        // A year equal to CALENDAR_WITHOUT_BIRTHDAY_YEAR (9999) marks a date stored without a
        // year. For example, 9999-03-05 gives withoutYear = true, and the readable date is asked
        // for without the year.
        boolean withoutYear = (eventToDisplay.getDate().get(Calendar.YEAR) == Constants.CALENDAR_WITHOUT_BIRTHDAY_YEAR);
        birthdayTextView.setText(DateFormatHelper.getReadableDate(this, eventToDisplay.getDate(), withoutYear, !withoutYear));
        zodiacSignTextView.setText(eventToDisplay.getZodiacSign().getName(getApplicationContext()));
        refreshNotesList();
        initializeNewNoteField();
        refreshContactOptions();
        View connectedContactField = findViewById(R.id.connected_contact);
        // The connected-contact row is only meaningful when the event is linked to a phone-book
        // contact, whose id is then used in openConnectedContactCard.
        if (Source.PHONEBOOK == eventToDisplay.getSource() || Source.FACEBOOK_WITH_PHONE_CONTACT == eventToDisplay.getSource()) {
            connectedContactField.setVisibility(View.VISIBLE);
        } else {
            connectedContactField.setVisibility(View.GONE);
        }

        showProfileImageDelayed();

        // A TextView must be selected for a marquee ellipsize to scroll, if the layout sets one.
        nameTextView.setSelected(true);

        // Anniversaries reuse the birthday layout, so the date label is swapped and the zodiac row
        // hidden.
        if (EventType.ANNIVERSARY == eventToDisplay.getEventType()) {
            ((TextView) findViewById(R.id.tv_birth_date_label)).setText(getString(R.string.detail_anniversary_date));
            findViewById(R.id.layout_zodiac_sign).setVisibility(View.GONE);
        }
    }


    /**
     * Reached only from onCreate. The notification is hidden, and the floating menu opens unless
     * the intent asked to go straight to gifts. Removing the extra from the activity's intent
     * means later reads of that intent no longer see it.
     */
    private void checkIfFromNotification() {
        boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        if (fromNotification) {
            AnalyticsHelper.logCongratulatePressed(analytics, false);

            NotificationHelper.hideNotification(getApplicationContext(), eventToDisplay.getId());
            if (!getIntent().getBooleanExtra("directOpenGifts", false)) {
                openFabIfPhoneBookContact();
            }

            getIntent().removeExtra("fromNotification");
        }
    }

    /**
     * Opens the floating contact menu without animation, and only when the event's date falls on
     * today.
     */
    private void openFabIfPhoneBookContact() {
        if (eventToDisplay.isDateOccurenceToday()) {
            showContactOptions.open(false);
        }
    }


    /**
     * The header drawable is chosen by zodiac sign. The reveal waits for the first layout pass
     * because the circular reveal needs a measured placeholder; the listener removes itself, so it
     * fires once per call. Because initializeContent runs on each resume, a fresh one-shot
     * listener is attached each time.
     */
    private void revealHeaderImage() {
        Picasso.get().load(getHeaderImageResId()).into(headerImage);


        View mainLayout = findViewById(R.id.wrapper);
        mainLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);

                if (AndroidVersionHelper.supportsLollipop()) {
                    // Half the screen width is used as both x and y of the center. On a 1080 px
                    // wide screen the center is (540, 540), and hypot gives a final radius of
                    // about 764 px, enough to cover a square of that size.
                    int animationCenterXY = Helper.getScreenDimensions(EventDetailActivity.this).first / 2;

                    float finalRadius = (float) Math.hypot(animationCenterXY, animationCenterXY);
                    Animator anim = ViewAnimationUtils.createCircularReveal(headerImagePlaceholder, animationCenterXY, animationCenterXY, 0, finalRadius);
                    anim.setDuration(circularRevealDuration);
                    anim.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            headerImageHiderWhileLoading.setVisibility(View.INVISIBLE);
                            hidePlaceholder(headerImagePlaceholder);
                            showContent();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });

                    // The placeholder must be visible before start, otherwise the reveal animates
                    // an invisible view.
                    headerImagePlaceholder.setVisibility(View.VISIBLE);
                    anim.start();
                } else {

                    // Without circular reveal support, the placeholder is hidden at once and the
                    // loading cover fades out instead.
                    headerImagePlaceholder.setVisibility(View.INVISIBLE);
                    hidePlaceholder(headerImageHiderWhileLoading);
                    showContent();
                }

            }
        });
    }


    /**
     * Setting INVISIBLE before starting the animation still lets the fade play, because a parent
     * draws a child while it has an animation attached. Afterwards the view stays hidden without
     * further work.
     */
    private void hidePlaceholder(View view) {
        Animation fade = new AlphaAnimation(1, 0);
        fade.setDuration(showElementsDuration);
        view.setVisibility(View.INVISIBLE);
        view.startAnimation(fade);
    }

    /**
     * One AlphaAnimation instance is shared, so both sections fade in together over
     * showElementsDuration.
     */
    private void showContent() {
        Animation appear = new AlphaAnimation(0, 1);
        appear.setDuration(showElementsDuration);
        contentSection1.setVisibility(View.VISIBLE);
        contentSection2.setVisibility(View.VISIBLE);
        contentSection1.startAnimation(appear);
        contentSection2.startAnimation(appear);
    }


    /**
     * Rebuilds the flow list from the notes JSON. The add button always goes first and notes
     * follow in array order. If the notes string is not valid JSON or has no "content" array, only
     * the add button remains.
     */
    private void refreshNotesList() {
        notesList.removeAllViews();

        newNoteButton = (RelativeLayout) getLayoutInflater().inflate(R.layout.detail_add_note_button, null);
        // Layout params must be set before addNewNoteButtonViewMargin, which casts getLayoutParams
        // to FlowLayout.LayoutParams. The button is a 32 dp square.
        newNoteButton.setLayoutParams(new FlowLayout.LayoutParams((int) Helper.dipToPixels(this, 32), (int) Helper.dipToPixels(this, 32)));
        addNewNoteButtonViewMargin(newNoteButton);
        generateNoteBackground(newNoteButton);
        notesList.addView(newNoteButton);
        newNoteButton.setOnClickListener(this);

        try {

            // The notes string must be a JSON object with a "content" array; each element needs
            // "text" and "timestamp". The first malformed element stops the loop and leaves the
            // notes added so far.
            JSONObject allNotes = new JSONObject(eventToDisplay.getNotes());
            JSONArray content = allNotes.getJSONArray("content");

            for (int i = 0; i < content.length(); i++) {
                JSONObject note = (JSONObject) content.get(i);


                addCustomNotesItemToList(note.getString("text"), note.getLong("timestamp"));

            }


        } catch (JSONException ex) {


        }
    }

    /**
     * Requires FlowLayout.LayoutParams to be set already. It gives a 10 dp top margin and a 10 dp
     * right margin; at density 2.0 that is 20 px each.
     */
    private void addNoteListViewMargin(View notesItem) {


        FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) notesItem.getLayoutParams();

        int margin = (int) Helper.dipToPixels(this, 10);

        layoutParams.setMargins(0, margin, margin, 0);
        notesItem.setLayoutParams(layoutParams);

    }

    /**
     * Same spacing as the note items, so the add button lines up with them in the flow.
     */
    private void addNewNoteButtonViewMargin(View notesItem) {


        FlowLayout.LayoutParams layoutParams = (FlowLayout.LayoutParams) notesItem.getLayoutParams();

        int margin = (int) Helper.dipToPixels(this, 10);

        layoutParams.setMargins(0, margin, margin, 0);

        notesItem.setLayoutParams(layoutParams);

    }

    private void addCustomNotesItemToList(String noteText, long timestamp) {
        addNotesItemToList(NoteType.CUSTOM_NOTE, noteText, timestamp);
    }

    /**
     * Only CUSTOM_NOTE items get a click handler, which opens the note dialog with the text and
     * the timestamp that identifies the note.
     */
    private void addNotesItemToList(NoteType noteType, final String noteText, final long timestamp) {
        final TextView noteView = (TextView) getLayoutInflater().inflate(R.layout.detail_single_note_item, null);

        generateNoteBackground(noteView);

        noteView.setLayoutParams(new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, (int) Helper.dipToPixels(this, 32)));
        noteView.setText(noteText);
        if (NoteType.CUSTOM_NOTE == noteType) {
            noteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper.showEventDetailCustomNoteDialog(EventDetailActivity.this, noteText, timestamp);

                }
            });
        }

        notesList.addView(noteView);


        // The margin is applied after addView but relies only on the params set earlier, so the
        // order with addView does not matter here.
        addNoteListViewMargin(noteView);
    }


    /**
     * Colours follow the zodiac key colour. A StateListDrawable picks the first entry whose states
     * all match, so the pressed and focused entries must come before the plain enabled entry or
     * they would never be chosen.
     */
    private void generateNoteBackground(View view) {

        GradientDrawable standardBtn = generateColorState(eventToDisplay.getZodiacSign().getKeyColor(), false);
        GradientDrawable pressedBtn = generateColorState(eventToDisplay.getZodiacSign().getKeyColor(), true);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.stateNotNeeded}, standardBtn);

        stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, pressedBtn);
        stateListDrawable.addState(new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, pressedBtn);
        stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, standardBtn);

        view.setBackground(stateListDrawable);
    }

    /**
     * All three gradient stops use one colour, so the result is flat. The gradient is only a way
     * to combine a solid fill with rounded corners, and the pressed variant is a darker shade of
     * the key colour.
     */
    private GradientDrawable generateColorState(int key, boolean insetClicked) {

        int shapeDrawnColor;
        if (insetClicked) {
            shapeDrawnColor = ColorHelper.darkenColor(key);
        } else {
            shapeDrawnColor = key;
        }

        GradientDrawable bottomButton = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{shapeDrawnColor, shapeDrawnColor, shapeDrawnColor});
        bottomButton.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        bottomButton.setCornerRadii(getCornerRadiusArray());
        bottomButton.setGradientCenter(0, 0.45f);
        return bottomButton;
    }

    /**
     * GradientDrawable corner radii take eight values, an x and y radius for each of the four
     * corners. Every value is 16 dp, which gives uniform rounded corners.
     */
    private float[] getCornerRadiusArray() {
        float[] out = new float[8];
        for (int i = 0; i < 8; i++) {
            out[i] = Helper.dipToPixels(getApplicationContext(), 16);
        }

        return out;

    }

    /**
     * Timestamps serve as note ids. The notes array is rebuilt without every entry whose timestamp
     * matches, then saved, and both the flow list and the chips are rebuilt. A parse failure
     * leaves the notes unchanged.
     */
    public void removeCustomNote(long timestamp) {
        try {

            JSONObject allNotes = new JSONObject(eventToDisplay.getNotes());
            JSONArray content = allNotes.getJSONArray("content");

            JSONArray newContent = new JSONArray();

            for (int i = 0; i < content.length(); i++) {
                JSONObject note = (JSONObject) content.get(i);
                if (note.getLong("timestamp") != timestamp) {
                    newContent.put((note));
                }
            }

            updateNotesList(newContent);
            refreshChips();

        } catch (JSONException ex) {

        }
    }


    /**
     * The EditText comes from a layout passed to setView, so it only exists once the dialog is
     * shown. That is why the old text is filled in from the show listener rather than right after
     * create.
     */
    public void startEditingCustomNote(long timestamp, String oldText) {
        final AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(R.layout.dialog_edit_note)
                .setTitle(R.string.detail_dialog_edit_note_title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                    String text = ((EditText) ((AlertDialog) dialogInterface).findViewById(R.id.editText)).getText().toString();
                    // Empty input is ignored, so the note keeps its previous text rather than
                    // being blanked.
                    if (text != null && !text.isEmpty()) {
                        updateNote(timestamp, text);
                    }
                }).create();

        dialog.setOnShowListener(shownDialog -> ((EditText) dialog.findViewById(R.id.editText)).setText(oldText));
        dialog.show();
    }

    /**
     * Notes are rebuilt in their original order. The text of every note with the matching
     * timestamp is replaced in place, and the others are copied unchanged.
     */
    private void updateNote(long timestamp, String newText) {
        try {
            JSONObject allNotes = new JSONObject(eventToDisplay.getNotes());
            JSONArray content = allNotes.getJSONArray("content");
            JSONArray newContent = new JSONArray();
            for (int i = 0; i < content.length(); i++) {
                JSONObject note = (JSONObject) content.get(i);
                if (note.getLong("timestamp") != timestamp) {
                    newContent.put(note);
                } else {
                    note.put("text", newText);
                    newContent.put(note);
                }
            }
            updateNotesList(newContent);
            refreshChips();
        } catch (JSONException ignore) {
        }
    }

    /**
     * Parses the current notes string again so that any other top-level keys survive, and replaces
     * only "content". The result is written back to the event, saved through the event, and the
     * flow list is rebuilt. The chips are the caller's job.
     */
    private void updateNotesList(JSONArray dataContent) throws JSONException {
        JSONObject newAllNotes = new JSONObject(eventToDisplay.getNotes());
        newAllNotes.put("content", dataContent);
        eventToDisplay.setNotes(newAllNotes.toString());
        eventToDisplay.updateNoteInDatabase();
        refreshNotesList();
    }


    /**
     * Appends the new note at the end of "content". When the first note is ever added, the
     * feedback dialog is triggered once. The flag is written with commit, which is synchronous,
     * before the dialog is triggered, so it is stored even if the dialog fails.
     */
    private void saveNewNote(String text, long timestamp) {
        try {
            JSONObject allNotes = new JSONObject(eventToDisplay.getNotes());
            JSONArray content = allNotes.getJSONArray("content");
            JSONObject newNote = new JSONObject();
            newNote.put("text", text);
            newNote.put("timestamp", timestamp);
            content.put(newNote);
            updateNotesList(content);

            if (!SettingsManager.instance.getPrefs().getBoolean("askedForRatingAfterAddingGift", false)) {
                SettingsManager.instance.getPrefs().edit().putBoolean("askedForRatingAfterAddingGift", true).commit();
                FeedbackDialog.eventTriggeredForShowingFeedbackDialog(FeedbackDialog.FeedbackDialogAction.ADDED_GIFT, this, analytics);
            }

        } catch (JSONException ex) {

        }
    }

    /**
     * Needs eventToDisplay to be resolved, since visibility and colours depend on it. It also has
     * to run before initializeContent, which uses the bottom-sheet rows found here.
     */
    private void initializeViews() {
        profileImage = findViewById(R.id.iv_profile_image);

        headerImage = findViewById(R.id.header_image);
        headerImagePlaceholder = findViewById(R.id.header_image_placeholder);
        headerImageHiderWhileLoading = findViewById(R.id.header_image_hider_while_loading);

        contentSection1 = findViewById(R.id.section_content1);
        contentSection2 = findViewById(R.id.section_content2);


        nameTextView = findViewById(R.id.tv_event_name);
        showInformationField = findViewById(R.id.tv_event_short_detail);

        birthdayTextView = findViewById(R.id.tv_birthday);
        zodiacSignTextView = findViewById(R.id.tv_zodiac_sign);

        notesList = findViewById(R.id.list_notes);

        showContactOptions = findViewById(R.id.btn_contact_information);
        showContactOptionsDummy = findViewById(R.id.btn_contact_information_dummy);
        callButton = findViewById(R.id.btn_call);
        smsButton = findViewById(R.id.btn_sms);
        whatsAppButton = findViewById(R.id.btn_whatsapp);
        telegramButton = findViewById(R.id.btn_telegram);
        mailButton = findViewById(R.id.btn_mail);

        facebookButton = findViewById(R.id.btn_facebook);
        facebookMessengerButton = findViewById(R.id.btn_facebook_messenger);
        sendCardButton = findViewById(R.id.btn_send_card);

        contentScrollView = findViewById(R.id.scrollview_content);
        notesChipGroup = findViewById(R.id.DetailPageChipGroup);
        contactInfoFab = findViewById(R.id.contact_info_fab);

        final RelativeLayout zodiacSignLayout = findViewById(R.id.detail_event_zodiac_sign);

        // The zodiac block shows only for birthdays, and only while the zodiac setting is on,
        // which it is by default.
        if (SettingsManager.instance.getBPref(SettingsManager.Settings.ZODIAC_SIGN, true) && eventToDisplay.getEventType() == EventType.BIRTHDAY) {
            zodiacSignLayout.setVisibility(View.VISIBLE);
        } else {
            zodiacSignLayout.setVisibility(View.GONE);
        }

        // Order matters here. The bottom-sheet rows are looked up before their listeners are set,
        // for both sheets.
        initializeNotesChips();
        initializeContactInfoBottomSheet();
        setContactInfoOnClickListeners();
        initializeContactMenuBottomSheet();
        setOnClickListenersForContactMenu();



        // Set colors
        headerImagePlaceholder.setBackgroundColor(eventToDisplay.getZodiacSign().getKeyColor());

        Helper.addTransitionNameIfSupported(profileImage, "profileImage");


        initializeContactOptionsFab();


        View connectedContactField = findViewById(R.id.connected_contact);
        connectedContactField.setOnClickListener(view -> openConnectedContactCard());

        callButton.setOnClickListener(this);
        smsButton.setOnClickListener(this);
        whatsAppButton.setOnClickListener(this);
        telegramButton.setOnClickListener(this);
        mailButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        facebookMessengerButton.setOnClickListener(this);
        sendCardButton.setOnClickListener(this);
        contactInfoFab.setOnClickListener(this);

        // The status bar uses a darker shade of the toolbar's zodiac colour. The translucent
        // variants are fixed resource colours.
        statusBarColorNormal = ColorHelper.darkenColor(eventToDisplay.getZodiacSign().getKeyColor());
        statusBarColorTranslucent = ContextCompat.getColor(getApplicationContext(), R.color.status_bar_translucent);
        toolBarColorNormal = eventToDisplay.getZodiacSign().getKeyColor();
        toolBarColorTranslucent = ContextCompat.getColor(getApplicationContext(), android.R.color.transparent);


        showTapTargetOnFirstOpening();
        FontHelper.setFontToTextView(nameTextView, Constants.FONT_ROBOTO_MEDIUM);


    }

    /**
     * These views live inside the event-menu bottom sheet's layout, so they are found through the
     * sheet rather than the activity.
     */
    private void initializeContactMenuBottomSheet() {
        btnShare = contactMenuBottomSheet.findViewById(R.id.bs_contact_menu_share_contact);
        btnEdit = contactMenuBottomSheet.findViewById(R.id.bs_contact_menu_edit);
        btnDelete = contactMenuBottomSheet.findViewById(R.id.bs_contact_menu_delete);
    }

    private void setOnClickListenersForContactMenu() {
        // Share exports only this one event, using the same spreadsheet export used for lists of
        // events.
        btnShare.setOnClickListener(view -> {
            contactMenuBottomSheet.dismiss();
            AnalyticsHelper.logSimpleEvent(analytics, "share_pressed");

            ArrayList<Event> tempEventToExport = new ArrayList<>();
            tempEventToExport.add(eventToDisplay);
            new ExcelExportManager(this, tempEventToExport).startExportMaterial();
        });

        btnEdit.setOnClickListener(view -> {
            contactMenuBottomSheet.dismiss();
            EventDetailActivity.this.handleEditButtonClick();
        });

        btnDelete.setOnClickListener(view -> {
            contactMenuBottomSheet.dismiss();
            EventDetailActivity.this.handleDeleteButtonClick();
        });
    }

    /**
     * Each row mirrors a button in the floating menu. refreshContactOptions and
     * hideAllContactOptions always change the pair together.
     */
    private void initializeContactInfoBottomSheet() {
        btnCall = contactInfoBottomSheet.findViewById(R.id.bs_contact_info_call);
        btnSms = contactInfoBottomSheet.findViewById(R.id.bs_contact_info_sms);
        btnWhatsApp = contactInfoBottomSheet.findViewById(R.id.bs_contact_info_whatsapp);
        btnTelegram = contactInfoBottomSheet.findViewById(R.id.bs_contact_info_telegram);
        btnFacebook = contactInfoBottomSheet.findViewById(R.id.bs_contact_info_facebook);
        btnFacebookMessenger = contactInfoBottomSheet.findViewById(R.id.bs_contact_info_facebook_messenger);
        btnMail = contactInfoBottomSheet.findViewById(R.id.bs_contact_info_send_mail);
        btnSendCard = contactInfoBottomSheet.findViewById(R.id.bs_contact_info_send_card);
    }

    /**
     * Each button dismisses the sheet before acting.
     */
    private void setContactInfoOnClickListeners() {
        btnCall.setOnClickListener(view -> {
            contactInfoBottomSheet.dismiss();
            processCallOrSMSButton(Constants.PROCESS_BUTTON_MODE_CALL);
        });
        btnSms.setOnClickListener(view -> {
            contactInfoBottomSheet.dismiss();
            processCallOrSMSButton(Constants.PROCESS_BUTTON_MODE_SMS);
        });

        btnWhatsApp.setOnClickListener(view -> {
            contactInfoBottomSheet.dismiss();
            processWhatsApp();
        });

        btnTelegram.setOnClickListener(view -> {
            contactInfoBottomSheet.dismiss();
            processTelegram();
        });

        btnFacebook.setOnClickListener(view -> {
            contactInfoBottomSheet.dismiss();
            processFacebookButton();
        });

        btnFacebookMessenger.setOnClickListener(view -> {
            contactInfoBottomSheet.dismiss();
            startFacebookMessenger();
        });

        btnMail.setOnClickListener(view -> {
            contactInfoBottomSheet.dismiss();
            MailHelper.startMailSelection(eventToDisplay, this, null);
        });

        btnSendCard.setOnClickListener(view -> {
            contactInfoBottomSheet.dismiss();
            startCardEditor(CardEditorActivity.ActionAfterwards.SEND_RATIONAL);
        });
    }

    /**
     * Builds the chips once when views are first created; later changes go through refreshChips.
     * Each chip's tag holds its note's timestamp as a Long.
     */
    private void initializeNotesChips() {
        addChipBtn = findViewById(R.id.DetailPageChipAddBtn);
        addChipBtn.setBackgroundColor(eventToDisplay.getZodiacSign().getKeyColor());
        applyChipStyle(addChipBtn);

        try {
            JSONObject allNotes = new JSONObject(eventToDisplay.getNotes());
            JSONArray content = allNotes.getJSONArray("content");

            for (int i = 0; i < content.length(); i++) {
                JSONObject note = (JSONObject) content.get(i);
                Chip chip = createNewChip(note.getString("text"), note.getLong("timestamp"));
                notesChipGroup.addView(chip);
            }
        } catch (JSONException ignore) {
        }

        // Removing and re-adding the add chip moves it to the end of the group, after the note
        // chips.
        notesChipGroup.removeView(addChipBtn);
        notesChipGroup.addView(addChipBtn);

        addChipBtn.setOnClickListener(view -> {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.detail_dialog_new_note_title)
                    .setMessage(R.string.detail_dialog_new_note_text)
                    .setView(R.layout.dialog_new_note)
                    .setPositiveButton(R.string.dialog_save, (dialog, which) -> {
                        String note = ((EditText) ((AlertDialog) dialog).findViewById(R.id.editText)).getText().toString();
                        // An empty note is ignored and the dialog simply closes.
                        if (note.isEmpty()) {
                            return;
                        }
                        // The current time in milliseconds becomes the note's id for later edits
                        // and deletes.
                        long timestamp = System.currentTimeMillis();
                        saveNewNote(note, timestamp);
                        Chip chip = createNewChip(note, timestamp);
                        notesChipGroup.addView(chip);
                        notesChipGroup.removeView(addChipBtn);
                        notesChipGroup.addView(addChipBtn);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    /**
     * The timestamp tag is autoboxed to Long, and the click handlers unbox it with a (long) cast.
     * The dialog shows the full text and offers delete, edit or cancel.
     */
    private Chip createNewChip(String noteText, long timestamp) {
        Chip chip = new Chip(this);
        chip.setText(noteText);
        chip.setTag(timestamp);

        applyChipStyle(chip);

        chip.setOnClickListener(view -> {
            Chip selectedChip = (Chip) view;
            new MaterialAlertDialogBuilder(EventDetailActivity.this)
                    .setTitle(R.string.detail_dialog_full_note_title)
                    .setMessage(selectedChip.getText())
                    .setNegativeButton(R.string.dialog_delete, (dialog, which) -> {
                        removeCustomNote((long) selectedChip.getTag());
                        notesChipGroup.removeView(selectedChip);
                    })
                    .setPositiveButton(R.string.dialog_edit, (dialog, which) -> {
                        startEditingCustomNote((long) selectedChip.getTag(), selectedChip.getText().toString());
                    })
                    .setNeutralButton(R.string.dialog_cancel, null)
                    .show();
        });

        return chip;
    }

    /**
     * Walks the children backwards so that removing one does not shift the indices still to be
     * visited. Every Chip is removed except one whose text is "+". The chips are then recreated
     * from the saved notes, and the add chip is moved to the end again.
     */
    private void refreshChips() {
        for (int i = notesChipGroup.getChildCount() - 1; i >= 0; i--) {
            View child = notesChipGroup.getChildAt(i);
            if (child instanceof Chip && !((Chip) child).getText().toString().equals("+")) {
                notesChipGroup.removeViewAt(i);
            }
        }

        try {
            JSONObject allNotes = new JSONObject(eventToDisplay.getNotes());
            JSONArray content = allNotes.getJSONArray("content");

            for (int i = 0; i < content.length(); i++) {
                JSONObject note = (JSONObject) content.get(i);
                Chip chip = createNewChip(note.getString("text"), note.getLong("timestamp"));
                notesChipGroup.addView(chip);
            }
        } catch (JSONException ignore) {
        }

        notesChipGroup.removeView(addChipBtn);
        notesChipGroup.addView(addChipBtn);
    }

    /**
     * A ColorStateList with one empty state set matches every state, so the chip has a single
     * background colour. That colour is the zodiac colour for birthdays with the zodiac setting
     * on, and a fixed colour otherwise.
     */
    private void applyChipStyle(Chip chip) {
        if (SettingsManager.instance.getBPref(SettingsManager.Settings.ZODIAC_SIGN, true) && eventToDisplay.getEventType() == EventType.BIRTHDAY) {
            chip.setChipBackgroundColor(new ColorStateList(new int[][]{new int[]{}}, new int[]{eventToDisplay.getZodiacSign().getKeyColor()}));
        } else {
            chip.setChipBackgroundColor(new ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor("#FF5066")}));
        }
        chip.setTextColor(getResources().getColor(R.color.white, null));
        chip.setChipStrokeWidth(0.0f);
    }

    /**
     * Runs only for phone-book-linked events and only until the hint flag is set. The flag is
     * written right away rather than when the hint appears, so it is set even if the screen closes
     * within the two seconds.
     */
    private void showTapTargetOnFirstOpening() {
        if (!SettingsManager.instance.getBPref(SettingsManager.Settings.EVENT_DETAIL_FAB_HINT_SHOWN, false) &&
                (Source.PHONEBOOK == eventToDisplay.getSource() || Source.FACEBOOK_WITH_PHONE_CONTACT == eventToDisplay.getSource())
        ) {
            // The Handler is created on the main thread, so the posted Runnable already runs
            // there; runOnUiThread then executes its body immediately.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventDetailActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTapTarget();
                        }
                    });
                }
            }, 2000);

            SettingsManager.instance.setPref(SettingsManager.Settings.EVENT_DETAIL_FAB_HINT_SHOWN, true);
        }
    }

    /**
     * Swaps the real floating menu and contact FAB for a dummy button that the prompt can
     * highlight. Once the prompt is dismissed or its target tapped, the real controls return and
     * the menu opens 200 ms later.
     */
    private void showTapTarget() {
        // preparing views for tap target
        showContactOptionsDummy.setVisibility(View.VISIBLE);
        showContactOptions.setVisibility(View.GONE);
        contactInfoFab.setVisibility(View.GONE);
        // this object gets overdrawn. So we have a fake dummy fab
        View target = findViewById(R.id.btn_contact_information_dummy);
        new MaterialTapTargetPrompt.Builder(this)
                .setTarget(target)
                .setPrimaryText(getString(R.string.event_detail_fab_tap_target_primary))
                .setSecondaryText(getString(R.string.event_detail_fab_tap_target_secondary))
                .setBackgroundColour(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                    @Override
                    public void onPromptStateChanged(@NonNull MaterialTapTargetPrompt prompt, int state) {
                        // prompt dismissed or target tapped
                        if (state == MaterialTapTargetPrompt.STATE_DISMISSED || state == MaterialTapTargetPrompt.STATE_FOCAL_PRESSED) {
                            showContactOptions.setVisibility(View.VISIBLE);
                            contactInfoFab.setVisibility(View.VISIBLE);
                            showContactOptionsDummy.setVisibility(View.GONE);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventDetailActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showContactOptions.open(true);
                                        }
                                    });
                                }
                            }, 200);
                        }
                    }
                }).show();
    }

    /**
     * The menu closes when the user touches outside it. Every open or close is reported to
     * FABManager, which onBackPressed reads to decide whether back should close the menu first.
     */
    private void initializeContactOptionsFab() {
        showContactOptions.setClosedOnTouchOutside(true);
        showContactOptions.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                FABManager.toggleFab(opened);
            }
        });
    }

    /**
     * Handles the floating-menu buttons and the contact-info FAB by view id. The contact-info FAB
     * opens the bottom sheet, while the bottom-sheet rows have their own lambdas in
     * setContactInfoOnClickListeners.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_new_note:
                showNewNoteDialog();
                break;
            case R.id.btn_call:
                processCallOrSMSButton(Constants.PROCESS_BUTTON_MODE_CALL);
                break;
            case R.id.btn_sms:
                processCallOrSMSButton(Constants.PROCESS_BUTTON_MODE_SMS);
                break;
            case R.id.btn_whatsapp:
                handleSendCardOrNotSituation(R.id.btn_whatsapp);
                break;
            case R.id.btn_telegram:
                handleSendCardOrNotSituation(R.id.btn_telegram);
                break;
            case R.id.btn_mail:
                handleSendCardOrNotSituation(R.id.btn_mail);
                break;
            case R.id.btn_facebook:
                processFacebookButton();
                break;
            case R.id.btn_facebook_messenger:
                handleSendCardOrNotSituation(R.id.btn_facebook_messenger);
                break;
            case R.id.btn_send_card:
                startCardEditor(CardEditorActivity.ActionAfterwards.SEND_RATIONAL);
                break;
            case R.id.contact_info_fab:
                contactInfoBottomSheet.show();
                break;
        }
    }

    /**
     * Forwards straight to processAction.
     */
    private void handleSendCardOrNotSituation(int btnId) {
        processAction(btnId);
    }

    /**
     * Maps a floating-menu button id to its messaging action. Ids not listed fall through without
     * effect.
     */
    private void processAction(int btnId) {
        switch (btnId) {
            case R.id.btn_whatsapp:
                processWhatsApp();
                break;
            case R.id.btn_telegram:
                processTelegram();
                break;
            case R.id.btn_mail:
                MailHelper.startMailSelection(eventToDisplay, this, null);
                break;
            case R.id.btn_facebook_messenger:
                startFacebookMessenger();
                break;
            case R.id.btn_facebook:
                processFacebookButton();
                break;
        }
    }

    /**
     * Passes the event and the follow-up action to the card screens through CardTemplateCache
     * fields instead of intent extras, so both must be set before the activity starts.
     */
    private void startCardEditor(CardEditorActivity.ActionAfterwards actionAfterwards) {
        CardTemplateCache.instance.actionAfterwards = actionAfterwards;
        CardTemplateCache.instance.currentCardEvent = eventToDisplay;
        startActivity(new Intent(EventDetailActivity.this, CardStoreActivity.class));
    }

    /**
     * The deep link form depends on the installed Facebook app's versionCode: at or above the
     * threshold it opens a profile link, otherwise a page link, both built from the event's
     * Facebook source id. Any failure, including the app being absent, falls back to the web
     * profile in a browser.
     */
    private void processFacebookButton() {
        try {
            String facebookUrl;
            if (getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                facebookUrl = "fb://profile/" + eventToDisplay.getFacebookSourceId();
            } else {
                facebookUrl = "fb://page/" + eventToDisplay.getFacebookSourceId();
            }
            // throws if the facebook app is not installed
            PackageInfo info = getPackageManager().getPackageInfo("com.facebook.katana", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
            startActivity(intent);
        } catch (Exception e) { //App not installed, start web browser
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + eventToDisplay.getFacebookSourceId()));
            startActivity(intent);
        }
    }

    private void startFacebookMessenger() {
        try {
            Uri uri = ContentUris.withAppendedId(Uri.parse("fb-messenger://user/"), Long.parseLong(eventToDisplay.getFacebookSourceId()));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Updated on every keystroke by the new-note input callback and read when Save is pressed.
     */
    private String lastNoteInput;

    /**
     * Because alwaysCallInputCallback is set, the input callback runs on every change, not only on
     * submit. That enables Save only for non-empty text and keeps lastNoteInput current for the
     * positive callback.
     */
    private void showNewNoteDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.detail_dialog_new_note_title)
                .content(R.string.detail_dialog_new_note_text)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .neutralText(android.R.string.cancel)
                .positiveText(R.string.dialog_save)
                .alwaysCallInputCallback()
                .positiveColor(ContextCompat.getColor(this, R.color.colorAccent))
                .negativeColor(ContextCompat.getColor(this, R.color.colorAccent))
                .neutralColor(ContextCompat.getColor(this, R.color.dialog_transparent_button))
                .input(getString(R.string.detail_dialog_new_note_hint), "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        dialog.getActionButton(DialogAction.POSITIVE).setEnabled(!input.toString().equals(""));
                        lastNoteInput = input.toString();
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        saveNewNote(lastNoteInput, System.currentTimeMillis());
                        // saveNewNote rebuilds only the flow list, so the chips are rebuilt here.
                        refreshChips();
                    }

                })
                .show();
    }

    private void showProfileImageDelayed() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, circularRevealDuration);

    }

    private static class Constants {
        public static final String FONT_ROBOTO_MEDIUM = "Roboto-Medium.ttf";
        public static final int PROCESS_BUTTON_MODE_CALL = 0;
        public static final int PROCESS_BUTTON_MODE_SMS = 1;
        /**
         * The year value that marks an event date saved without a year.
         */
        public static final int CALENDAR_WITHOUT_BIRTHDAY_YEAR = 9999;

    }

    /**
     * With no numbers it does nothing, with one it acts directly, and with several it asks which
     * one to use. The picker position indexes the same de-duplicated array the labels came from,
     * so both stay aligned. Missing or malformed contact information ends silently.
     */
    private void processCallOrSMSButton(int mode) {
        try {
            final JSONArray phoneNumbers = getPhoneNumbers();
            if (phoneNumbers.length() == 0) {
                return;
            } else if (phoneNumbers.length() == 1) {
                JSONObject phoneNumber = (JSONObject) phoneNumbers.get(0);
                String callNumber = phoneNumber.getString("number");
                if (mode == Constants.PROCESS_BUTTON_MODE_CALL) {
                    startCall(callNumber);
                } else {
                    startSMS(callNumber);
                }

            } else {
                new MaterialDialog.Builder(this)
                        .title(R.string.detail_contact_which_number)
                        .items(getNumberLabels(phoneNumbers))
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                                try {
                                    String callNumber = ((JSONObject) phoneNumbers.get(position)).getString("number");
                                    if (mode == Constants.PROCESS_BUTTON_MODE_CALL) {
                                        startCall(callNumber);
                                    } else {
                                        startSMS(callNumber);
                                    }
                                } catch (JSONException ignore) {

                                }

                            }
                        })
                        .show();
            }
        } catch (JSONException ignored) {

        }
    }


    /**
     * Builds a mailto intent with the address as recipient and a preset subject, and lets the user
     * choose the mail app through a chooser.
     */
    private void startMail(String mailAddress) {
        String[] recipients = {mailAddress};

        Intent emailApp = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", mailAddress, null));
        emailApp.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.detail_contact_mail_subject));
        emailApp.putExtra(Intent.EXTRA_TEXT, "");
        emailApp.putExtra(Intent.EXTRA_EMAIL, recipients);
        startActivity(Intent.createChooser(emailApp, getString(R.string.detail_contact_mail_chooser)));


    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in. The user must still start the
     * call, so no call permission is needed.
     */
    private void startCall(String callNumber) {
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", callNumber, null));
        startActivity(dialIntent);
    }

    /**
     * Opens the default messaging app through an sms: URI, with the number appended unencoded.
     */
    private void startSMS(String smsNumber) {
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:" + smsNumber));
        startActivity(smsIntent);
    }

    /**
     * Wraps startWhatsApp so JSON errors do not reach click handlers.
     */
    private void processWhatsApp() {
        try {
            startWhatsApp();
        } catch (JSONException ignore) {

        }
    }

    /**
     * Limits a plain-text share intent to the Telegram package and wraps it in a chooser with an
     * empty title. No recipient or text is passed.
     */
    private void processTelegram() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage("org.telegram.messenger");

        Intent openInChooser = Intent.createChooser(intent, "");

        startActivity(openInChooser);
    }

    /**
     * Keeps only the de-duplicated numbers whose "type" string is exactly "mobile", in their
     * original order.
     */
    private JSONArray getMobileNumbers() throws JSONException {
        JSONArray allPhoneNumbers = getPhoneNumbers();
        JSONArray mobileNumbers = new JSONArray();

        for (int i = 0; i < allPhoneNumbers.length(); i++) {
            if (((JSONObject) allPhoneNumbers.get(i)).getString("type").equals("mobile")) {
                mobileNumbers.put(allPhoneNumbers.get(i));
            }
        }
        return mobileNumbers;
    }

    /**
     * Reads the phone array under the key from the string resource and drops numbers already seen,
     * comparing with spaces removed. For example, "+49 170 1" and "+491701" count as one, and the
     * first entry is kept with its formatting and type. It throws if the contact info is not JSON
     * or lacks the key.
     */
    private JSONArray getPhoneNumbers() throws JSONException {

        JSONObject contactInformationObject = new JSONObject(eventToDisplay.getContactInformation());
        JSONArray numberArray = (JSONArray) contactInformationObject.get(getString(R.string.json_phone_numbers));

        JSONArray filteredNumberArray = new JSONArray();

        ArrayList<String> numbersAdded = new ArrayList<String>();
        for (int i = 0; i < numberArray.length(); i++) {
            JSONObject phoneObj = (JSONObject) numberArray.get(i);

            String number = phoneObj.getString("number").replace(" ", "");

            if (!numbersAdded.contains(number)) {
                filteredNumberArray.put(phoneObj);
                numbersAdded.add(number);
            }
        }


        return filteredNumberArray;
    }

    /**
     * Labels use the same order as the array, in the form "<type label> ( <number>)", so a picker
     * position maps back to its number.
     */
    private String[] getNumberLabels(JSONArray phoneNumbers) throws JSONException {
        String[] labels = new String[phoneNumbers.length()];

        for (int i = 0; i < phoneNumbers.length(); i++) {
            String phoneNumber = ((JSONObject) phoneNumbers.get(i)).getString("number");
            labels[i] = Helper.getPhoneNumberTypeFromCode(((JSONObject) phoneNumbers.get(i)).getString("type"), getApplicationContext()) + " ( " + phoneNumber + ")";
        }

        return labels;
    }


    /**
     * Written on the background lookup thread and read on the UI thread afterwards. It stays null
     * until a lookup finds a number.
     */
    String whatsAppNumber;

    /**
     * A number found in the contacts lookup wins. Otherwise exactly one mobile number that does
     * not start with "0" opens a chat with it. Zero numbers, several numbers, a leading "0", or
     * any exception open WhatsApp's share screen instead.
     */
    private void startWhatsApp() throws JSONException {

        try {
            if (whatsAppNumber != null && !whatsAppNumber.equals("")) {
                startWhatsAppDependingOnAndroidVersion(whatsAppNumber);
                return;
            }
            JSONArray phoneNumbers = getMobileNumbers();


            LH.log("Found numbers:");

            for (int i = 0; i < phoneNumbers.length(); i++) {
                LH.log(phoneNumbers.getJSONObject(i).getString("number"));
            }
            if (phoneNumbers.length() == 1) {
                String number = phoneNumbers.getJSONObject(0).getString("number");
                if (number.startsWith("0")) {
                    openWhatsAppFrontPage();
                    return;
                } else {
                    startWhatsAppDependingOnAndroidVersion(number);
                }
            } else {
                openWhatsAppFrontPage();
            }


        } catch (Exception e) {
            openWhatsAppFrontPage();

        }
    }

    /**
     * Sends a plain-text share with a single space to the WhatsApp package, which opens its chat
     * picker. When no app handles it, startActivity throws and a toast is shown.
     */
    private void openWhatsAppFrontPage() {
        try {
            LH.log("opening whasapp front");
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, " ");
            sendIntent.setType("text/plain");
            sendIntent.setPackage("com.whatsapp");
            startActivity(sendIntent);
        } catch (Exception e) {
            Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Nougat and above use the web chat link, and older versions use an smsto: intent.
     */
    private void startWhatsAppDependingOnAndroidVersion(String number) {
        if (AndroidVersionHelper.supportsNougat()) {
            startWhatsAppFromNougat(number);
        } else {
            startWhatsAppLowerNougat(number);
        }
    }

    /**
     * An smsto: URI restricted to the WhatsApp package, with the "chat" extra, opens the
     * conversation for the number.
     */
    private void startWhatsAppLowerNougat(String number) {
        Intent whatsapp = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        whatsapp.setPackage("com.whatsapp");
        whatsapp.putExtra("chat", true);
        startActivity(whatsapp);
    }


    /**
     * The link wants digits only, so "+" and spaces are removed; "+49 170 1234" becomes
     * "491701234". Encoding an empty string yields an empty text parameter. Any failure shows the
     * support toast and prints the stack trace.
     */
    private void startWhatsAppFromNougat(String phoneNumberString) {
        phoneNumberString = phoneNumberString.replace("+", "").replace(" ", "");

        LH.log(phoneNumberString);

        Intent aIntent = new Intent(Intent.ACTION_VIEW);
        String url;
        try {

            url = "https://api.whatsapp.com/send?phone=" + phoneNumberString + "&text=" + URLEncoder.encode("", "UTF-8");
            aIntent.setPackage("com.whatsapp");
            aIntent.setData(Uri.parse(url));

            startActivity(aIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Please write our support team via Menu -> Help.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_detail_screen, menu);
        // The menu items exist only after inflation, so their lookup and icon setup must follow
        // it.
        initializeToolbarActions(menu);


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Keeps references to the VIP, connected-contact and notification items for later icon
     * refreshes, and sets the icons to match the event's current state.
     */
    private void initializeToolbarActions(Menu menu) {
        vipMenuItem = menu.findItem(R.id.toolbar_vip);
        openContactMenuItem = menu.findItem(R.id.toolbar_open_connected_contact);
        notificationItem = menu.findItem(R.id.toolbar_toggle_notification);

        vipMenuItem.setVisible(true);

        vipMenuItem.setIcon(R.drawable.ic_vip);
        refreshVipIcon();
        initializeSingleNotification();
    }

    /**
     * Changing VIP status requires premium. Without it, the premium dialog opens on its VIP page
     * and nothing changes.
     */
    private void toggleVipStatus() {

        if (PremiumManager.isPremiumUnlocked()) {
            VipHelper.toggleVipStatus(eventToDisplay, this);
            refreshVipIcon();
        } else {
            PremiumManager.showPremiumDialog(this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_VIP, PremiumManager.PurchaseSource.DETAILPAGE_SINGLE_NOTIFICATION_OFF, analytics);
        }
    }


    private void refreshVipIcon() {
        if (eventToDisplay.isFavorite()) {
            vipMenuItem.setIcon(R.drawable.ic_vip_marked);
        } else {
            vipMenuItem.setIcon(R.drawable.ic_vip);
        }
    }

    /**
     * Runs on every resume. All contact options are first set to GONE, then shown only where the
     * event has the data. The WhatsApp pair stays hidden here; it appears only after the contacts
     * permission lookup in processWhatsAppNumberObtained.
     */
    private void refreshContactOptions() {

        showContactOptions.setVisibility(View.VISIBLE);
        contactInfoFab.setVisibility(View.VISIBLE);
        hideAllContactOptions();

        if (eventToDisplay.isFacebookEvent()) {
            facebookButton.setVisibility(View.VISIBLE);
            btnFacebook.setVisibility(View.VISIBLE);
            if (FacebookHelper.isMessengerInstalled(getApplicationContext())) {
                facebookMessengerButton.setVisibility(View.VISIBLE);
                btnFacebookMessenger.setVisibility(View.VISIBLE);
            }
        }

        // Empty contact information returns before the permission request and the Telegram check,
        // so those run only for events that carry contact data.
        if (eventToDisplay.getContactInformation().equals("")) {
            // contact_information field empty
            return;
        }

        // After a refusal the prompt is not shown again each time the screen resumes.
        if (!contactsPermissionDenied) {
            requestPermissions(108, () -> {
                finish();
            }, new Permission[]{Permission.READ_CONTACTS});
        }

        // Call and SMS need at least one phone entry, and mail needs at least one address.
        // Malformed JSON leaves all of them hidden.
        try {
            JSONObject contactInformations = new JSONObject(eventToDisplay.getContactInformation());
            if (contactInformations.has(getString(R.string.json_phone_numbers))) {
                JSONArray phoneNumbersObject = (JSONArray) contactInformations.get(getString(R.string.json_phone_numbers));
                if (phoneNumbersObject.length() > 0) {

                    callButton.setVisibility(View.VISIBLE);
                    btnCall.setVisibility(View.VISIBLE);
                    smsButton.setVisibility(View.VISIBLE);
                    btnSms.setVisibility(View.VISIBLE);

                }
            }


            if (contactInformations.has(getString(R.string.json_mail_addresses))) {
                JSONArray mailAddressObject = (JSONArray) contactInformations.get(getString(R.string.json_mail_addresses));

                if (mailAddressObject.length() > 0) {
                    mailButton.setVisibility(View.VISIBLE);
                    btnMail.setVisibility(View.VISIBLE);

                }
            }

        } catch (JSONException ignored) {

        }


        // Telegram appears whenever its app is installed, without checking any contact data.
        if (Helper.isPackageInstalled("org.telegram.messenger", getApplicationContext())) {
            telegramButton.setVisibility(View.VISIBLE);
            btnTelegram.setVisibility(View.VISIBLE);
        } else {
            telegramButton.setVisibility(View.GONE);
            btnTelegram.setVisibility(View.GONE);
        }
    }

    /**
     * Runs off the UI thread and only for phone-book-linked events. It first finds the contact's
     * raw contact of the WhatsApp account type, then reads DATA3 from that raw contact's WhatsApp
     * profile data row. It returns the part of the value from the first "+", or null when either
     * query finds no row.
     */
    private String getWhatsAppNumber() {
        Cursor cursor;
        LH.log("src id id " + eventToDisplay.getSourceId());
        if (Source.PHONEBOOK == eventToDisplay.getSource() || Source.FACEBOOK_WITH_PHONE_CONTACT == eventToDisplay.getSource()) {
            //get raw contact id
            String[] projection = new String[]{ContactsContract.RawContacts._ID};
            String where = ContactsContract.RawContacts.CONTACT_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " IN (?)";
            String[] selectionArgs = new String[]{eventToDisplay.getSourceId(), "com.whatsapp"};
            cursor = getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, projection, where, selectionArgs, null);
            if (cursor.moveToNext()) {
                String _id = cursor.getString(0);
                cursor.close();
                //get data3 by passing _id as rawContactId
                projection = new String[]{ContactsContract.Data.DATA3};
                where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? ";
                selectionArgs = new String[]{"vnd.android.cursor.item/vnd.com.whatsapp.profile", _id};
                // The sort order string has "LIMIT 1" appended, so the provider returns at most
                // one row.
                String sort = "1 LIMIT 1";
                cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, where, selectionArgs, sort);
                if (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    cursor.close();
                    number = number.substring(number.indexOf("+"));
                    return number;
                }
            }
            cursor.close();

        }

        return null;
    }


    /**
     * Hides both copies of every option whose visibility depends on contact data. Telegram is left
     * out because refreshContactOptions always sets it explicitly.
     */
    private void hideAllContactOptions() {
        callButton.setVisibility(View.GONE);
        btnCall.setVisibility(View.GONE);
        smsButton.setVisibility(View.GONE);
        btnSms.setVisibility(View.GONE);
        whatsAppButton.setVisibility(View.GONE);
        btnWhatsApp.setVisibility(View.GONE);
        mailButton.setVisibility(View.GONE);
        btnMail.setVisibility(View.GONE);
        facebookButton.setVisibility(View.GONE);
        btnFacebook.setVisibility(View.GONE);
        facebookMessengerButton.setVisibility(View.GONE);
        btnFacebookMessenger.setVisibility(View.GONE);
    }

    /**
     * True when the contact data holds at least one mobile number. Unreadable contact data counts
     * as none.
     */
    private boolean whatsAppIsAvailable() {
        try {
            if (getMobileNumbers().length() > 0) {
                return true;
            }
        } catch (JSONException ignore) {
            // no contact information exists
        }

        return false;
    }

    /**
     * The event is resolved again from the current intent, which onNewIntent may have replaced.
     * This way a reused instance shows the newly requested event, and one deleted meanwhile closes
     * the screen.
     */
    @Override
    protected void onResume() {
        getIntent().getExtras();
        obtainEventToDisplay(getIntent().getExtras());

        if (eventToDisplay == null) {
            finish();
        } else if (!oneClickCongratulation) {
            initializeContent();
        }

        super.onResume();
    }

    /**
     * Storing the new intent is what lets the next onResume read its eventId.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            setIntent(intent);
        }
    }

    /**
     * Home and back both set MainActivity's flag so that it skips refreshing its UI when this
     * screen closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_edit:
                handleEditButtonClick();

                return true;
            case R.id.toolbar_menu:
                contactMenuBottomSheet.show();
                return true;
            case R.id.toolbar_delete:
                handleDeleteButtonClick();

                return true;
            case R.id.toolbar_open_connected_contact:
                openConnectedContactCard();
                return true;
            case R.id.toolbar_vip:
                toggleVipStatus();
                return true;
            case android.R.id.home:
                MainActivity.returnFromActivityAndDoNotRefreshUIElementsOnResume = true;
                Helper.finishActivity(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the system contact card by appending the event's source id, used as a contact id, to
     * the contacts URI.
     */
    private void openConnectedContactCard() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(eventToDisplay.getSourceId()));
        intent.setData(uri);
        startActivity(intent);
    }

    private void handleEditButtonClick() {
        EditEventActivityHelper.processOpenEditScreenButtonClicked(this, eventToDisplay);
    }


    /**
     * Deletes at once, without a confirmation step, and closes the screen.
     */
    private void handleDeleteButtonClick() {
        EventDao.deleteEvent(eventToDisplay);
        finish();
    }

    /**
     * Code 108 is the contacts request made by this activity, and it starts the WhatsApp number
     * lookup. Code 105 continues into the edit screen.
     */
    @Override
    protected void permissionsGranted(int codeForPermissionRequest) {
        switch (codeForPermissionRequest) {
            case 108:
                LH.log("read contacts granted");
                startGetWhatsAppNumber();
                break;
            case 105:
                EditEventActivityHelper.openEditScreenPermissionGranted(this, eventToDisplay);
                break;
        }
    }

    /**
     * The contacts queries run on a plain background thread. The result goes into whatsAppNumber
     * before the UI step is posted, so the UI step always sees it.
     */
    private void startGetWhatsAppNumber() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                whatsAppNumber = getWhatsAppNumber();
                LH.log("wa number is " + whatsAppNumber);
                processWhatsAppNumberObtained();
            }
        }).start();

    }

    /**
     * Outside one-click mode, the WhatsApp buttons appear even when no number was found, since
     * startWhatsApp falls back to mobile numbers or the share screen.
     */
    private void processWhatsAppNumberObtained() {

        runOnUiThread(() -> {
            if (!oneClickCongratulation) {
                whatsAppButton.setVisibility(View.VISIBLE);
                btnWhatsApp.setVisibility(View.VISIBLE);
            } else {
                handleWhatsAppNumberForOneClickCongratulation();
            }
        });

    }

    /**
     * On denial in one-click mode the chain continues with whatsAppNumber still null, so it goes
     * straight to the Messenger or reopen branch. Outside it the screen stays without WhatsApp.
     */
    @Override
    protected void permissionsDenied(int codeForPermissionRequest) {
        if (codeForPermissionRequest == 108 && oneClickCongratulation) {
            handleWhatsAppNumberForOneClickCongratulation();
        } else if (codeForPermissionRequest == 108) {
            contactsPermissionDenied = true;
        }
    }

    /**
     * With a number it opens the chat and closes. Without one it opens Messenger for
     * Facebook-sourced events when Messenger is installed. Otherwise it starts this screen again
     * as if from a notification, so the normal view opens with the contact menu shown if the date
     * is today, and it closes this one-click instance.
     */
    private void handleWhatsAppNumberForOneClickCongratulation() {
        if (whatsAppNumber != null) {
            try {
                startWhatsApp();
            } catch (JSONException ignore) {
            }
            finish();

        } else {
            if (FacebookHelper.isMessengerInstalled(getApplicationContext()) &&
                    (Source.FACEBOOK == eventToDisplay.getSource() || Source.FACEBOOK_WITH_PHONE_CONTACT == eventToDisplay.getSource())) {
                startFacebookMessenger();
                finish();
            } else {
                Bundle vars = new Bundle();
                vars.putInt("eventId", eventToDisplay.getId());
                vars.putBoolean("fromNotification", true);
                Intent intent = new Intent(getApplicationContext(), EventDetailActivity.class);
                intent.putExtras(vars);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * The first back press closes an open contact menu; only a second one leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (FABManager.isFabOpened()) {
            showContactOptions.close(true);
        } else {

            MainActivity.returnFromActivityAndDoNotRefreshUIElementsOnResume = true;
            super.onBackPressed();
        }
    }


    /**
     * Computed once on first use: 148 dp minus the toolbar's measured height. At density 3 with a
     * 168 px toolbar that gives 444 − 168 = 276 px.
     */
    private int getToolbarContentGap() {
        if (-1 == toolbarContentGap) {
            toolbarContentGap = (int) (Helper.dipToPixels(getApplicationContext(), 148) - toolbar.getHeight());
        }
        return toolbarContentGap;

    }


    /**
     * After a purchase, it returns to an existing main screen, clearing activities above it, and
     * tells it premium was activated.
     */
    @Override
    public void handleInAppPurchaseSuccessful(String purchaseId, PremiumDialog.Product product) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("proActivated", true);
        startActivity(intent);
        finish();
    }


    /**
     * The toggle is premium-only. Returning false lets normal menu dispatch continue to
     * onOptionsItemSelected, which has no case for this item.
     */
    private void initializeSingleNotification() {
        refreshNotificationIcon();
        notificationItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (PremiumManager.isPremiumUnlocked()) {

                    toggleNotificationActivated();
                    refreshNotificationIcon();
                    Toast.makeText(getApplicationContext(), isNotificationActivated() ? R.string.Notifications_for_this_birthday_are_back_ON : R.string.Notifications_for_this_birthday_are_now_OFF, Toast.LENGTH_LONG).show();

                } else {
                    PremiumManager.showPremiumDialog(EventDetailActivity.this, PremiumDialogViewPagerAdapter.PremiumDialogPage.PAGE_NOTIFICATION_OFF, PremiumManager.PurchaseSource.DETAILPAGE_SINGLE_NOTIFICATION_OFF, analytics);
                }
                return false;
            }
        });
    }

    private void refreshNotificationIcon() {
        notificationItem.setIcon((isNotificationActivated()) ? R.drawable.ic_notification_new_marked : R.drawable.ic_notification_new);
    }

    /**
     * Stores the inverse of the current state under the event's own key, using commit, which is
     * synchronous, so the icon and toast that follow read the new value.
     */
    private void toggleNotificationActivated() {
        SettingsManager.instance.getPrefs().edit().putBoolean(getNotificationKey(), !isNotificationActivated()).commit();
    }

    private boolean isNotificationActivated() {
        // Notifications count as on until the user turns them off for this event.
        return SettingsManager.instance.getPrefs().getBoolean(getNotificationKey(), true);
    }

    private String getNotificationKey() {
        return NotificationHelper.getNotificationKeyForEvent(eventToDisplay);
    }

    /**
     * Maps each zodiac sign to its header drawable. Any value not listed falls back to the Leo
     * image.
     */
    private int getHeaderImageResId() {
        switch (eventToDisplay.getZodiacSign()) {
            case AQUARIUS:
                return R.drawable.zodiac_aquarius;
            case PISCES:
                return R.drawable.zodiac_pisces;
            case ARIES:
                return R.drawable.zodiac_aries;
            case TAURUS:
                return R.drawable.zodiac_taurus;
            case GEMINI:
                return R.drawable.zodiac_gemini;
            case CANCER:
                return R.drawable.zodiac_cancer;
            case LEO:
                return R.drawable.zodiac_leo;
            case VIRGO:
                return R.drawable.zodiac_virgio;
            case LIBRA:
                return R.drawable.zodiac_libra;
            case SCORPIO:
                return R.drawable.zodiac_scorpio;
            case SAGITTARIUS:
                return R.drawable.zodiac_sagittarius;
            case CAPRICORN:
                return R.drawable.zodiac_capricorn;
        }
        return R.drawable.zodiac_leo;
    }

    private void initializeNewNoteField() {
    }

    private enum DecorView {
        TOOLBAR,
        STATUS_BAR,
    }

    /**
     * Only CUSTOM_NOTE gets a click handler in addNotesItemToList.
     */
    private enum NoteType {
        CUSTOM_NOTE,
        ASSIGNED_GIFT
    }

}
