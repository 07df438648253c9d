/*
 * Base screen for creating or editing an event. It gathers a name (with optional phone-book
 * autocomplete), a date picked in a separate activity, an avatar and a list of free-text notes,
 * and leaves the actual saving to subclasses through processSave, initializeContent and the
 * protected accessors. onCreate binds the views and routes their clicks to onClick, then hands
 * over to the subclass's initializeContent. Notes exist only in the notesJson string; each add,
 * edit or delete rewrites that string, and the chip group is rebuilt from it. The avatar shown
 * depends on selectedImageType together with customAvatar, the connected contact and the Facebook
 * URIs, and refreshEventAvatar redraws it after any of these change. Results from the date picker,
 * image picker and contact picker return through onActivityResult, keyed by request code.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.util.Pair;

import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.adapter.AutoCompleteAdapter;
import com.quadatra.alarm.reminderAlertv1.contactManagement.ContactImportHelper;
import com.quadatra.alarm.reminderAlertv1.contactManagement.PhoneBook;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;
import com.quadatra.alarm.reminderAlertv1.helper.TemporaryEvent;
import com.quadatra.alarm.reminderAlertv1.permissions.Permission;
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity;
import com.github.dhaval2404.imagepicker.ImagePicker;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must implement initializeContent and override processSave to persist anything. Click
 * handling is shared through View.OnClickListener, with this activity registered as the listener
 * on individual views.
 */
public abstract class CreateOrEditEventActivity extends PermissionManagementActivity implements View.OnClickListener {

    /**
     * Request code for the phone-book pick, matched in onActivityResult; it has to stay distinct
     * from 1 (date picker) and ImagePicker.REQUEST_CODE, which share the same switch.
     */
    private static final int GET_CONTACT = 3007;

    private ImageView eventPicture;
    private CardView editImageButton;
    /**
     * connectButton and connectedContactInformationLayout are shown alternately: connecting a
     * contact hides the button and shows the layout, and disconnecting reverses that.
     */
    protected  LinearLayout connectButton;
    protected LinearLayout connectedContactInformationLayout;
    private AutoCompleteTextView nameField;
    private TextView nameLabel;
    private TextView dateLabel;
    private TextInputEditText dateField;
    protected TextView connectedContactField;
    /**
     * Only its checked state matters at save time, when handleNoYearSet reads it; its listener
     * merely adjusts the displayed date.
     */
    protected CheckBox saveWithoutYear;
    private Button saveButton;
    private AutoCompleteAdapter autoCompleteAdapter;
    public Chip addChipBtn;
    /**
     * Holds one chip per note plus the add chip, which the code keeps as the last child after
     * every change.
     */
    public ChipGroup notesChipGroup;
    public View notesLabel;

    // JSON container of the notes: {"content": [{"text": ..., "timestamp": ...}, ...]}
    public String notesJson = "";

    /**
     * Null while no contact is connected; the avatar logic and getAvatarOptions read getImageUri
     * from it.
     */
    public TemporaryEvent connectedContact;
    /**
     * When non-null, the avatar dialog offers the Facebook option, and refreshEventAvatar prefers
     * it over defaultFacebookUri.
     */
    protected Uri facebookAvatarLoadedFromInternet;
    /**
     * Gallery image chosen through ImagePicker; getImagePath and copyImageAndGetImagePath treat it
     * as the image to copy on save.
     */
    protected Uri customAvatar;
    protected Uri defaultFacebookUri;
    /**
     * Overrides the connected contact's own image while selectedImageType is
     * IMPORTED_FROM_PHONEBOOK; every other avatar choice clears it.
     */
    protected Uri currentlyConnectedPhoneContactAvatar;
    /**
     * openAddBirthdayActivity calls eventType.getId(), so it must be assigned before the date
     * field is tapped.
     */
    protected EventType eventType;

    /**
     * Null until a date arrives via setDate or the picker result; the checkbox listener and
     * updateDate return early on null. The checkbox listener and handleNoYearSet change its year
     * in place.
     */
    private GregorianCalendar selectedDate;
    /**
     * Cached copy of the name field; getName refreshes it and stores null for empty text.
     */
    private String name;

    private final int[] keysWhichMeanNextField = new int[]{
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_NAVIGATE_NEXT
    };

    /**
     * Starts as NO_IMAGE_SET, so the default avatar drawable is shown until a choice is made.
     */
    protected ImageType selectedImageType = ImageType.NO_IMAGE_SET;

    /**
     * Set by name edits and by the image, connect and disconnect clicks; handleBackPressed shows
     * the save-or-discard dialog only when it is true.
     */
    private boolean didChanges = false;

    /**
     * getAvatarOptions pairs each dialog label with one of these, and showAvatarOptions dispatches
     * on the action found at the tapped index.
     */
    private enum AvatarAction {
        TAKE_PICTURE, CHOOSE_IMAGE, USE_CONNECTED_CONTACT, USE_FACEBOOK_IMAGE, REMOVE_AVATAR
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Helper.createWindowTransitions(this);

        setContentView(R.layout.activity_create_edit_event);
        Toolbar toolbar = findViewById(R.id.toolbarM3);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setElevation(0);

        initializeDefaultViews();
        // Runs once the views exist, so subclass implementations can call setName, setDate,
        // changeNameLabelIcon and toggleConnectButton here.
        initializeContent();

        FontHelper.initializeFontLibrary();
        // These three lines only log storage paths; nothing else reads them.
        LH.log(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath());
        LH.log(getExternalFilesDir(null).getPath());
        LH.log(Environment.getExternalStorageDirectory().getPath());
    }

    /**
     * Builds the suggestion adapter from phone-book contacts that have a phone number. With
     * threshold 1, suggestions appear after the first typed character. Picking one connects that
     * contact, which in turn fills the name field.
     */
    private void initializeAutoCompleteNameField() {
        autoCompleteAdapter = new AutoCompleteAdapter(
                this,
                PhoneBook.getInstance().getContactsWithPhoneNumber(
                        getApplicationContext()
                )
        );
        nameField.setThreshold(1);
        nameField.setAdapter(autoCompleteAdapter);

        nameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The suggestion's lookup key is resolved to a contact; if that yields null,
                // connectContact returns and the form stays unchanged.
                connectContact(ContactImportHelper.obtainContactFromLocalLookupKey(getApplicationContext(),
                        autoCompleteAdapter.getItem(i).getLookupKey()));
            }
        });
        // This watcher is attached only here, so name edits mark the form as changed only after
        // this method has run. Once attached, programmatic setText calls such as setName or the
        // contact fill-in also fire it.
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                didChanges = true;
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Returns the path of a copied image for saving, or an empty string for none. With no custom
     * avatar and a connected contact that has a photo, the contact's photo is copied by id;
     * otherwise the custom file is copied, and an empty path skips copying.
     */
    protected String copyImageAndGetImagePath() {
        if (customAvatar == null && connectedContact != null && connectedContact.getImageUri() != null)
            return FileHelper.copyContactImageToBirthdayFolder(
                    getApplicationContext(),
                    connectedContact.getId()
            );
        if (getImagePath().equals(""))
            return "";
        else
            return FileHelper.copyFileToBirthdayFolder(getImagePath(), getApplicationContext());
    }

    /**
     * Effectively yields customAvatar's path when one is set and an empty string otherwise;
     * copyImageAndGetImagePath treats the empty string as no image.
     */
    private String getImagePath() {
        if (customAvatar != null)
            return customAvatar.getPath();
        else if (customAvatar != null && connectedContact != null && connectedContact.getImageUri() != null)
            return connectedContact.getImageUri().getPath();
        else
            return "";
    }

    /**
     * Binds the shared views and registers this activity as click listener on four of them;
     * connectedContactInformationLayout gets its listener only once a contact is connected, in
     * updateConnectedContactInformationLayout.
     */
    private void initializeDefaultViews() {
        eventPicture = findViewById(R.id.contact_picture);
        editImageButton = findViewById(R.id.btn_edit_image);
        nameField = findViewById(R.id.edit_text_contact_name);
        nameLabel = findViewById(R.id.text_input_layout_contact_name);
        dateLabel = findViewById(R.id.text_input_layout_contact_birthday);
        dateField = findViewById(R.id.edit_text_contact_birthday);
        connectButton = findViewById(R.id.layout_connect_contact);
        saveButton = findViewById(R.id.btn_save_event);
        connectedContactInformationLayout = findViewById(R.id.layout_connected_contact);
        connectedContactField = findViewById(R.id.tv_connected_contact);
        saveWithoutYear = findViewById(R.id.checkBox_without_year);
        notesChipGroup = findViewById(R.id.createEventChipGroup);
        notesLabel = findViewById(R.id.notesLabel);

        editImageButton.setOnClickListener(this);
        dateField.setOnClickListener(this);
        connectButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        initializeNotesChips();

        // Unchecking resets the year to the current one; checking leaves the date untouched here,
        // and handleNoYearSet drops the year on save.
        saveWithoutYear.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // No date has been chosen yet, so there is nothing to adjust or display.
            if (selectedDate == null) return;

            // Example: a date stored with the no-year marker year is reset to the current year
            // when the box is unchecked, and updateDate then shows it with that year.
            if (!isChecked) selectedDate.set(GregorianCalendar.YEAR, Calendar.getInstance().get(GregorianCalendar.YEAR));
            updateDate();
        });
    }

    /**
     * Subclass hook called once from onCreate after all views are bound, for filling in the form
     * or setting it up for a new event.
     */
    public abstract void initializeContent();

    /**
     * Styles the add chip and wires its dialog. On save, the note is stored in notesJson under the
     * current time in milliseconds, a chip is appended, and the add chip is moved back to the end.
     */
    private void initializeNotesChips() {
        addChipBtn = findViewById(R.id.createEventChipAddBtn);

        // add to the style
        addChipBtn.setBackgroundColor(Color.parseColor("#FF5066"));
        applyChipStyle(addChipBtn);

        addChipBtn.setOnClickListener(vi -> {
            // Create a new note
            new MaterialAlertDialogBuilder(CreateOrEditEventActivity.this)
                    .setTitle(R.string.detail_dialog_new_note_title)
                    .setMessage(R.string.detail_dialog_new_note_text)
                    .setView(R.layout.dialog_new_note)
                    .setPositiveButton(R.string.dialog_save, (dialog, i) -> {
                        String text = ((EditText) ((AlertDialog)dialog).findViewById(R.id.editText)).getText().toString();
                        // Empty text closes the dialog without creating a note.
                        if (text.isEmpty()) return;

                        // The timestamp doubles as the note's identity for edit and delete; notes
                        // sharing a timestamp are edited or removed together.
                        long millis = System.currentTimeMillis();
                        try {
                            saveNewNote(text, millis);
                        } catch (JSONException e) { throw new RuntimeException(e); }
                        Chip newNoteChip = createNewChip(text, millis);
                        notesChipGroup.addView(newNoteChip);
                        // Removing and re-adding the add chip keeps it as the last child after the
                        // new note.
                        notesChipGroup.removeView(addChipBtn);
                        notesChipGroup.addView(addChipBtn);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        });
    }

    /**
     * Redraws the notes from notesJson. It iterates backwards so removals don't shift indices
     * still to be visited, keeps any chip whose text is exactly "+", removes all other chips, then
     * rebuilds one chip per stored note.
     */
    private void refreshChips() {
        // entferne alle vorhandenen Notizen...
        for (int i = notesChipGroup.getChildCount() - 1; i >= 0; i--) {
            View view = notesChipGroup.getChildAt(i);
            if (view instanceof Chip && !((Chip) view).getText().toString().equals("+"))
                notesChipGroup.removeViewAt(i);
        }
        // ...neu auslesen
        JSONArray jsonArray;
        try {
            // notesJson must hold a container with a "content" array; otherwise the JSONException
            // becomes a RuntimeException. Both callers reach this only after parsing the same
            // string successfully.
            JSONObject notesContainer = new JSONObject(notesJson);
            jsonArray = notesContainer.getJSONArray("content");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = (JSONObject) jsonArray.get(i);
                Chip chip = createNewChip(obj.getString("text"), obj.getLong("timestamp"));
                notesChipGroup.addView(chip);
            }
        } catch (JSONException e) { throw new RuntimeException(e); } // <- this should never happen!

        // As in the add handler, the add chip is moved after the rebuilt notes.
        notesChipGroup.removeView(addChipBtn);
        notesChipGroup.addView(addChipBtn);
    }

    /**
     * The tag stores the timestamp as a Long, which the dialog handlers unbox to find the note
     * again. Delete removes the note from notesJson and the view, and Edit opens
     * startEditingCustomNote with the current text.
     */
    private Chip createNewChip(String text, long timestamp) {
        Chip chip = new Chip(this);

        // add to the style
        chip.setText(text);
        chip.setTag(timestamp);
        applyChipStyle(chip);

        chip.setOnClickListener(v -> {
            Chip clickedChip = (Chip)v;
            new MaterialAlertDialogBuilder(CreateOrEditEventActivity.this)
                    .setTitle(R.string.detail_dialog_full_note_title)
                    .setMessage(clickedChip.getText())
                    .setNegativeButton(R.string.dialog_delete, (i, j) -> {
                        removeCustomNote((long) clickedChip.getTag());
                        notesChipGroup.removeView(clickedChip);
                    })
                    .setPositiveButton(R.string.dialog_edit, (i, j) -> startEditingCustomNote((long) clickedChip.getTag(), clickedChip.getText().toString()))
                    .setNeutralButton(R.string.dialog_cancel, null)
                    .show();
        });
        return chip;
    }

    /**
     * A ColorStateList with a single empty state set matches every state, so the chip keeps one
     * background color whether pressed, checked or disabled. It also sets white text and removes
     * the stroke.
     */
    private void applyChipStyle(Chip chip) {
        chip.setChipBackgroundColor(new ColorStateList(
                new int[][]{
                        new int[]{}
                },
                new int[]{
                        Color.parseColor("#FF5066")
                }
        ));
        chip.setTextColor(getResources().getColor(R.color.white, null));
        chip.setChipStrokeWidth(0);
    }

    /**
     * Appends a note to the container in notesJson, creating the container and the "content" array
     * when missing. Example: with notesJson = "", parsing fails, a fresh container is used, and
     * the result is {"content":[{"text":"Gift","timestamp":42}]} when called with "Gift" and 42.
     */
    private void saveNewNote(String text, long timestamp) throws JSONException {
        JSONObject notesContainer;

        try {
            notesContainer = new JSONObject(notesJson);
        } catch (Exception e) {
            // notesJson is empty or corrupted
            notesContainer = new JSONObject();
            // rest will be initialized localy
        }

        // optJSONArray returns null both when the key is absent and when its value is not an
        // array.
        JSONArray notesJsonArray = notesContainer.optJSONArray("content"); // previous notes

        if (notesJsonArray == null) {
            // no previous notes, so a new array is created
            notesJsonArray = new JSONArray();
            // The array is put before the note is added; the container holds that same array
            // object, so the later put still lands in it.
            notesContainer.put("content", notesJsonArray); // new array to put new entries
        }

        JSONObject newNote = new JSONObject();
        newNote.put("text", text);
        newNote.put("timestamp", timestamp);

        notesJsonArray.put(newNote);
        // The string is the only store of notes; chips are derived from it and are never read
        // back.
        notesJson = notesContainer.toString();
    }

    /**
     * Rebuilds the array without entries whose timestamp matches, writes it back and redraws the
     * chips. Example: timestamps 10, 20 and 30 with 20 removed leaves 10 and 30 in their original
     * order. If notesJson is empty or lacks "content", the exception is swallowed and nothing
     * changes.
     */
    public void removeCustomNote(long timestamp) {
        try {
            JSONObject notesContainer = new JSONObject(notesJson);
            JSONArray notesJsonArray = notesContainer.getJSONArray("content"); // previous notes

            JSONArray newNotesJsonArray = new JSONArray();
            // add all except the one to remove
            for (int i = 0; i < notesJsonArray.length(); i++) {
                JSONObject obj = (JSONObject) notesJsonArray.get(i);
                if (obj.getLong("timestamp") != timestamp)
                    newNotesJsonArray.put(obj);
            }
            updateNotesList(newNotesJsonArray);
            refreshChips();
        } catch (JSONException e) { /* wanted to delete entry from non-existent array > fine! */ }
    }

    /**
     * Re-parses notesJson so any other keys in the container are kept and only "content" is
     * replaced; throws if notesJson is not valid JSON.
     */
    private void updateNotesList(JSONArray notesArray) throws JSONException {
        JSONObject notesContainer = new JSONObject(notesJson);
        notesContainer.put("content", notesArray);
        notesJson = notesContainer.toString();
    }

    /**
     * The dialog is created first so an OnShowListener can be attached. The edit text's view
     * becomes available once the dialog is shown, which is why the old text is filled in there. An
     * empty result leaves the note unchanged.
     */
    public void startEditingCustomNote(long timestamp, String oldText) {
        AlertDialog d = new MaterialAlertDialogBuilder(this)
                .setView(R.layout.dialog_edit_note)
                .setTitle(R.string.detail_dialog_edit_note_title)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String newText = ((EditText)((AlertDialog)dialog).findViewById(R.id.editText)).getText().toString();
                    if (newText == null || newText.isEmpty()) return;

                    updateNote(timestamp, newText);
                })
                .create();
        d.setOnShowListener(dialog ->
            ((EditText)d.findViewById(R.id.editText)).setText(oldText));
        d.show();
    }

    /**
     * Copies every note in order, giving the entry with the matching timestamp the new text, then
     * stores and redraws. If notesJson cannot be parsed, nothing happens.
     */
    private void updateNote(long timestamp, String newText) {
        try {
            JSONObject notesContainer = new JSONObject(notesJson);
            JSONArray notesJsonArray = notesContainer.getJSONArray("content"); // previous notes

            JSONArray newNotesJsonArray = new JSONArray();
            // keep all notes, the matching one gets the new text
            for (int i = 0; i < notesJsonArray.length(); i++) {
                JSONObject obj = (JSONObject) notesJsonArray.get(i);
                if (obj.getLong("timestamp") != timestamp)
                    newNotesJsonArray.put(obj);
                else {
                    obj.put("text", newText); // added with the new text
                    newNotesJsonArray.put(obj);
                }
            }
            updateNotesList(newNotesJsonArray);
            refreshChips();
        } catch (JSONException e) { /* wanted to update entry in non-existent array > fine! */ }
    }

    /**
     * Passes the current date, possibly null, as "prefilledDate" together with the event type id.
     * Request code 1 matches the onActivityResult branch that reads the "date" extra back.
     */
    void openAddBirthdayActivity() {
        Intent intent = new Intent(CreateOrEditEventActivity.this,
                AddBirthdayActivity.class);
        intent.putExtra("prefilledDate",selectedDate);
        intent.putExtra("eventType", eventType.getId());
        startActivityForResult(intent, 1);
    }

    @Override
    public void onClick(View view) {
        // Date and save clicks leave didChanges alone. The connect click only requests
        // READ_CONTACTS under code 101; the picker opens in permissionsGranted.
        switch (view.getId()) {
            case R.id.btn_edit_image:
                didChanges = true;
                processEditImageClicked();
                break;
            case R.id.edit_text_contact_birthday:
                openAddBirthdayActivity();
                break;
            case R.id.layout_connect_contact:
                didChanges = true;
                requestPermissions(101, new Permission[]{Permission.READ_CONTACTS});
                break;
            case R.id.btn_save_event:
                processSave();
                break;
            case R.id.layout_connected_contact:
                didChanges = true;
                disconnectConnectedContact();
                break;
        }
    }

    /**
     * Launches the system contact picker; its result is handled under GET_CONTACT in
     * onActivityResult.
     */
    public void connectContactFromPhoneBook() {
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, GET_CONTACT);
    }

    /**
     * A null contact is ignored. The image check runs before
     * updateFieldsWithGivenContactInformation so that the avatar refresh there sees the
     * selectedImageType it chose.
     */
    private void connectContact(TemporaryEvent tempContact) {
        if (tempContact == null)
            return;
        this.connectedContact = tempContact;

        checkIfConnectedContactImageAvailable();
        updateConnectedContactInformationLayout(connectedContact.getName());

        connectedContactInformationLayout.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);

        updateFieldsWithGivenContactInformation();
    }

    /**
     * Also registers this activity as the layout's click listener, so tapping the
     * connected-contact line disconnects it via onClick.
     */
    protected void updateConnectedContactInformationLayout(String contactName) {
        setConnectedContactNameField(contactName);
        connectedContactInformationLayout.setOnClickListener(this);
    }

    /**
     * removeConnectedAvatarButSavePhotoIfAvailable reads connectedContact, so it must run before
     * the field is set to null at the end.
     */
    protected void disconnectConnectedContact() {
        removeConnectedAvatarButSavePhotoIfAvailable();
        updateFieldsWithGivenContactInformation();
        connectedContactInformationLayout.setVisibility(View.GONE);
        toggleConnectButton(true);
        connectedContact = null;
    }

    private void setConnectedContactNameField(String contactName) {
        // The string resource is used as a format pattern with the contact name as its only
        // argument.
        String text = getString(R.string.create_connected_with);
        connectedContactField.setText(String.format(text, contactName));
    }

    /**
     * When the avatar comes from the connected contact, the photo is copied into the app's folder
     * and the avatar becomes a custom image, so it stays after the contact is disconnected. Here
     * connectedContact must still be non-null.
     */
    private void removeConnectedAvatarButSavePhotoIfAvailable() {
        if (selectedImageType == ImageType.IMPORTED_FROM_PHONEBOOK && connectedContact.getImageUri() != null) {
            // Save connected Avatar
            customAvatar = Uri.parse(FileHelper.copyContactImageToBirthdayFolder(getApplicationContext(), connectedContact.getId()));
            selectedImageType = ImageType.CUSTOM_IMAGE;
        }
    }

    @Override
    protected void permissionsGranted(int reqCode) {
        // Code 101 comes from the connect button; code 102 enables name suggestions from the phone
        // book.
        switch (reqCode) {
            case 101: // reading contacts
                connectContactFromPhoneBook();
                break;
            case 102: // contact suggestions for the name field
                initializeContactSuggestions();
                break;
        }
    }

    @Override
    protected void permissionsDenied(int reqCode) {
        // A denied suggestion request shows a toast and turns off SUGGEST_FROM_PHONE_BOOK; other
        // codes fall back to the base class.
        if (102 == reqCode) {
            Toast.makeText(getApplicationContext(), getString(R.string.permission_error_no_contact_suggestion), Toast.LENGTH_LONG).show();
            SettingsManager.instance.setPref(SettingsManager.Settings.SUGGEST_FROM_PHONE_BOOK, false);
        } else {
            super.permissionsDenied(reqCode);
        }
    }

    /**
     * Called once READ_CONTACTS is granted under code 102; it ends by attaching the suggestion
     * adapter and listeners to the name field.
     */
    protected void initializeContactSuggestions() {
        PhoneBook.getInstance().getContactsWithPhoneNumber(getApplicationContext());
        initializeAutoCompleteNameField();
    }

    /**
     * Reads the field on every call, so the result reflects the latest typing; empty text gives
     * null, which makes requiredFieldsSet fail, while whitespace-only text is kept as a name.
     */
    protected String getName() {
        obtainEnteredName();
        return name;
    }

    /**
     * Writes both the cache and the field; if the text watcher is attached, this also sets
     * didChanges.
     */
    protected void setName(String name) {
        this.name = name;
        updateName(name);
    }

    private void obtainEnteredName() {
        String newName = nameField.getText().toString();
        name = newName.equals("") ? null : newName;
    }

    private void updateName(String name) {
        nameField.setText(name);
    }

    /**
     * Null clears the stored date but leaves the field's text as it was.
     */
    protected void setDate(GregorianCalendar date) {
        selectedDate = date;
        if (date != null) updateDate();
    }

    protected GregorianCalendar getSelectedDate() {
        return selectedDate;
    }

    /**
     * The readable form drops the year when the stored year equals
     * DateFormatHelper.yearWhenNoYearIsSet.
     */
    private void updateDate() {
        if (selectedDate != null) {
            // year 9999 marks a date without year
            dateField.setText(
                    DateFormatHelper.getReadableDate(getApplicationContext(),
                            selectedDate, DateFormatHelper.yearWhenNoYearIsSet == selectedDate.get(GregorianCalendar.YEAR)));
        }
    }

    protected void toggleConnectButton(boolean visible) {
        connectButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    /**
     * Does nothing here; the save button, the toolbar save item and the back dialog all call it,
     * so subclasses override it to persist and close.
     */
    public void processSave() { }

    /**
     * The toolbar save item goes to processSave. The home arrow goes through
     * handleHomeArrowPressed, which subclasses may override and which by default behaves like
     * back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_save:
                processSave();
                return true;
            case android.R.id.home:
                handleHomeArrowPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void handleHomeArrowPressed() {
        handleBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_create_event_screen, menu);
        return true;
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
            case 1: // result for Date picker
                if (resCode == Activity.RESULT_OK) {
                    selectedDate = (GregorianCalendar) data.getSerializableExtra("date");
                    updateDate();
                }
                break;
            case ImagePicker.REQUEST_CODE: // result for image picker
                if (resCode != Activity.RESULT_OK || data == null)
                    break;
                customAvatar = data.getData();
                currentlyConnectedPhoneContactAvatar = null;
                selectedImageType = ImageType.CUSTOM_IMAGE;
                refreshEventAvatar();
                break;
            case GET_CONTACT:
                // A cancelled pick is ignored; a null result shows a short error toast instead of
                // connecting.
                if (resCode != Activity.RESULT_OK)
                    break;
                TemporaryEvent contact = PhoneBook.readContactFromIntent(data, getApplicationContext());
                if (contact != null)
                    connectContact(contact);
                else Toast.makeText(this, getString(R.string.create_could_not_import_contact), Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * With a contact, the name is filled in; the drop-down is dismissed and the keyboard hidden,
     * because setText on an AutoCompleteTextView with threshold 1 can start filtering again.
     * Without one, the name is cleared. Both paths redraw the avatar.
     */
    private void updateFieldsWithGivenContactInformation() {
        if (connectedContact != null) {
            nameField.setText(connectedContact.getName());
            nameField.dismissDropDown();
            hideNameFieldKeyboard();
            refreshEventAvatar();
        } else {
            nameField.setText("");
            refreshEventAvatar();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds parallel label and action arrays of equal length. Gallery always comes first and
     * remove always last; the contact and Facebook entries appear only when those images exist.
     * Example: a connected contact with a photo and no Facebook image gives CHOOSE_IMAGE,
     * USE_CONNECTED_CONTACT, REMOVE_AVATAR.
     */
    private Pair<String[], AvatarAction[]> getAvatarOptions() {
        List<String> dialogList = new ArrayList<>();
        List<AvatarAction> dialogActions = new ArrayList<>();

        dialogList.add(getString(R.string.list_item_choose_from_gallery));
        dialogActions.add(AvatarAction.CHOOSE_IMAGE);

        if (connectedContact != null && connectedContact.getImageUri() != null) {
            dialogList.add(getString(R.string.list_item_use_connected_contact_photo));
            dialogActions.add(AvatarAction.USE_CONNECTED_CONTACT);
        }

        if (facebookAvatarLoadedFromInternet != null) {
            dialogList.add(getString(R.string.list_item_use_connected_facebook_contact_photo));
            dialogActions.add(AvatarAction.USE_FACEBOOK_IMAGE);
        }

        dialogList.add(getString(R.string.list_item_remove_photo));
        dialogActions.add(AvatarAction.REMOVE_AVATAR);

        return Pair.create(dialogList.toArray(new String[0]), dialogActions.toArray(new AvatarAction[0]));
    }

    protected void processEditImageClicked() {
        showAvatarOptions();
    }

    private void showAvatarOptions() {
        Pair<String[], AvatarAction[]> dialogOptions = getAvatarOptions();
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.list_edit_avatar)
                .setItems(dialogOptions.first, (dialog, i) -> {
                    // The tapped index i addresses both arrays, which is why they must stay
                    // aligned.
                    switch (dialogOptions.second[i]) {
                        case TAKE_PICTURE:
                            chooseOrTakeEventPicture();
                            break;
                        case CHOOSE_IMAGE:
                            chooseOrTakeEventPicture();
                            break;
                        case USE_CONNECTED_CONTACT:
                            useConnectedContactAvatar();
                            break;
                        case USE_FACEBOOK_IMAGE:
                            useFacebookImage();
                            break;
                        case REMOVE_AVATAR:
                            // Clearing the override before removing means a later switch back to
                            // the contact shows the contact's own photo.
                            currentlyConnectedPhoneContactAvatar = null;
                            removeAvatar();
                            break;
                    }
                })
                .show();
    }

    /**
     * Gallery-only with a square crop; the result arrives in onActivityResult under
     * ImagePicker.REQUEST_CODE.
     */
    private void chooseOrTakeEventPicture() {
        ImagePicker.with(this)
                .crop(1f, 1f)
                .galleryOnly()
                .compress(1024)        // keeps the image below 1 MB
                .maxResultSize(1080, 1080)       // limits the resolution of the result
                .start();
    }

    /**
     * Applies only when the contact has a photo; clearing the custom image and the override lets
     * refreshEventAvatar fall through to the contact's image.
     */
    private void useConnectedContactAvatar() {
        if (connectedContact != null && connectedContact.getImageUri() != null) {
            selectedImageType = ImageType.IMPORTED_FROM_PHONEBOOK;
            currentlyConnectedPhoneContactAvatar = null;
            customAvatar = null;
            refreshEventAvatar();
        }
    }

    /**
     * No availability check here: the dialog offers this only when a Facebook image is loaded, and
     * refreshEventAvatar falls back to defaultFacebookUri otherwise.
     */
    private void useFacebookImage() {
        selectedImageType = ImageType.FACEBOOK_IMAGE;
        currentlyConnectedPhoneContactAvatar = null;
        customAvatar = null;
        refreshEventAvatar();
    }

    /**
     * The connected contact stays connected; only the picture returns to the default drawable.
     */
    private void removeAvatar() {
        selectedImageType = ImageType.NO_IMAGE_SET;
        customAvatar = null;
        refreshEventAvatar();
    }

    /**
     * Draws the avatar for the current mode. In IMPORTED_FROM_PHONEBOOK mode, an override with a
     * non-empty path wins; otherwise the connected contact's image is used, so connectedContact
     * must be non-null in that mode.
     */
    protected void refreshEventAvatar() {
        switch (selectedImageType) {
            case NO_IMAGE_SET:
                eventPicture.setImageResource(R.drawable.avatar_default);
                break;
            case IMPORTED_FROM_PHONEBOOK:
                if (currentlyConnectedPhoneContactAvatar != null) {
                    if (currentlyConnectedPhoneContactAvatar.getPath() == null
                            || currentlyConnectedPhoneContactAvatar.getPath().equals("")) {
                        // is null, so reset to default.
                        currentlyConnectedPhoneContactAvatar = null;
                    } else setUriToEventPicture(currentlyConnectedPhoneContactAvatar);
                } else setUriToEventPicture(connectedContact.getImageUri());
                break;
            case FACEBOOK_IMAGE:
                if (facebookAvatarLoadedFromInternet != null)
                    setUriToEventPicture(facebookAvatarLoadedFromInternet);
                else setUriToEventPicture(defaultFacebookUri);
                break;
            case CUSTOM_IMAGE:
                setUriToEventPicture(customAvatar);
                break;
        }
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise. A
     * null URI, or one with an empty or null path, shows the default drawable.
     */
    private void setUriToEventPicture(Uri uri) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (uri == null || uri.getPath() == null || uri.getPath().equals("")) {
                    eventPicture.setImageResource(R.drawable.avatar_default);
                } else  eventPicture.setImageURI(uri);
            }
        });
    }

    /**
     * Copying the contact's photo serves as a check that it can be read. A non-empty path switches
     * the avatar to the phone-book image and deletes the copy again; an empty path leaves the mode
     * unchanged. A Facebook avatar that is already chosen is left alone.
     */
    private void checkIfConnectedContactImageAvailable() {
        if (connectedContact != null && connectedContact.getImageUri() != null
                && selectedImageType != ImageType.FACEBOOK_IMAGE) {
            // Copy Image
            String imagePath = FileHelper.copyContactImageToBirthdayFolder(getApplicationContext(), connectedContact.getId());
            if (!imagePath.equals("")) { // success!
                selectedImageType = ImageType.IMPORTED_FROM_PHONEBOOK;
                customAvatar = null;
                new File(imagePath).delete();
            }
        }
    }

    protected void showPleaseFillInAllFieldsDialog(EventType eventType) {
        int messageId;
        // Any type other than BIRTHDAY gets the anniversary wording.
        if (eventType == EventType.BIRTHDAY) {
            messageId = R.string.create_fill_in_all_fields_birthdays;
        } else messageId = R.string.create_fill_in_all_fields_anniversary;

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.create_dialog_title_fill_in_all_fields).setMessage(messageId)
                .setPositiveButton(R.string.dialog_okay, null)
                .show();
    }

    private void hideNameFieldKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
    }

    /**
     * Both a date and a non-empty name are required; getName re-reads the field first.
     */
    protected boolean requiredFieldsSet() {
        return getSelectedDate() != null && getName() != null;
    }

    /**
     * Changes selectedDate in place and returns that same object, so the displayed date also
     * carries the marker year afterwards. Example: 5 June 2021 with the box checked gets the
     * marker year, and unchecked it is returned unchanged.
     */
    protected GregorianCalendar handleNoYearSet() {
        if (saveWithoutYear.isChecked()) getSelectedDate().set(GregorianCalendar.YEAR, DateFormatHelper.yearWhenNoYearIsSet);
        return getSelectedDate();
    }

    /**
     * Only the name hint differs by type; both branches set the same date hint.
     */
    protected void changeNameLabelIcon(EventType eventType) {
        if (EventType.BIRTHDAY == eventType) {
            nameLabel.setText(getString(R.string.create_birthday_name_hint));
            dateLabel.setText(getString(R.string.create_birthday_date_hint));
        } else {
            nameLabel.setText(getString(R.string.create_anniversary_name_hint));
            dateLabel.setText(getString(R.string.create_birthday_date_hint));
        }
    }

    /**
     * Both the neutral and negative buttons close without saving. The save button defers to
     * processSave, which decides whether the screen closes. With no recorded changes, the screen
     * closes at once.
     */
    private void handleBackPressed() {
        if (didChanges) {
            new MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.dialog_back_pressed)
                    .setNeutralButton(R.string.dialog_break, (dialog, which) -> Helper.finishActivity(this))
                    .setPositiveButton(R.string.dialog_save, (dialog, which) -> processSave())
                    .setNegativeButton(R.string.dialog_discard_changes, (dialog, which) -> Helper.finishActivity(this))
                    .show();
        } else Helper.finishActivity(this);
    }

    /**
     * Empty hook that subclasses may override to adjust the form for a type.
     */
    protected void adaptForEventType(EventType type) { }
}
