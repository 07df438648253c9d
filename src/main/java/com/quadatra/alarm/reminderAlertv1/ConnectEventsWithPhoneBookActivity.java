/*
 * Lets the user link already-imported Facebook events to phone book contacts, then saves those
 * links and moves on to importing profile pictures. onCreate fills connectedContacts with the
 * events that are already linked. connect asks for the contacts permission, permissionsGranted
 * opens the contact picker, and onActivityResult stores the picked contact under
 * currentConnectingEvent. On save, a worker thread unlinks every listed event missing from the map
 * and writes each newly picked contact. It then invalidates the event cache and starts the picture
 * download. Either notifyDataReady or the picture loader's cancel button then opens the main
 * screen.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.adapter.ConnectPhoneBookListAdapter;
import com.quadatra.alarm.reminderAlertv1.contactManagement.FacebookImageAndNameImporter;
import com.quadatra.alarm.reminderAlertv1.contactManagement.PhoneBook;
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.TemporaryEvent;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;
import com.quadatra.alarm.reminderAlertv1.permissions.Permission;
import com.quadatra.alarm.reminderAlertv1.permissions.PermissionManagementActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ConnectEventsWithPhoneBookActivity extends PermissionManagementActivity implements NotificationRecipient{
    /**
     * Request code for the contact picker; onActivityResult only acts on results carrying it.
     */
    private static final int GET_CONTACT = 3007;
    private RecyclerView eventList;
    /**
     * Facebook events shown in the list. On save, any of them missing from connectedContacts is
     * unlinked.
     */
    private ArrayList<Event> previouslyShownFacebookContacts;
    /**
     * Event whose connect button was tapped, held until the picker returns; connectContact clears
     * it after storing the contact.
     */
    private Event currentConnectingEvent;
    /**
     * Keys are the events that should be linked after saving. A null value marks a link that
     * existed when the screen opened and is left untouched on save. A non-null value is a newly
     * picked contact to write. Removing a key means the event is unlinked on save.
     */
    public Map<Event, TemporaryEvent> connectedContacts;
    /**
     * Picture-import loader. handleSave creates it hidden and shows it after the database step,
     * and notifyDataReady dismisses it.
     */
    public MaterialDialog imageLoader;
    /**
     * Set on the first save tap so repeated taps cannot start a second database thread.
     */
    private boolean saveTapped = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_events_with_phone_book);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.toolbar_title_connect_facebook_events));
        setSupportActionBar(toolbar);
        FacebookHelper.colorToolAndStatusBar(toolbar, this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        connectedContacts = new HashMap<>();
        previouslyShownFacebookContacts = EventListCache.instance.getFacebookEvents(false);
        // Existing links go in with a null contact, so they count as connected without being
        // rewritten on save.
        for (Event event : previouslyShownFacebookContacts) {
            if (Source.FACEBOOK_WITH_PHONE_CONTACT == event.getSource())
                connectedContacts.put(event, null);
        }
        eventList = findViewById(R.id.event_list);
        eventList.setLayoutManager(new LinearLayoutManager(this));
        ConnectPhoneBookListAdapter adapter = new ConnectPhoneBookListAdapter(this, previouslyShownFacebookContacts);
        eventList.setAdapter(adapter);
        eventList.invalidate();

        // The explanation dialog is shown each time the screen is created.
        DialogHelper.showMessageDialog(this,R.string.dialog_connect_phone_book_events_title, R.string.dialog_connect_phone_book_events_message, R.string.dialog_okay);
    }

    /**
     * Runs the save in three stages. The import loader is visible while a worker thread writes
     * unlinks and new links. Then the loader swaps for the picture loader and the importer
     * downloads pictures on that same thread.
     */
    private void handleSave(){
        if(saveTapped) {
            return;
        }
        saveTapped = true;
        final MaterialDialog loader = DialogHelper.showLoader(getString(R.string.dialog_fb_loader_import_contacts), this);
        final FacebookImageAndNameImporter importer = new FacebookImageAndNameImporter(EventListCache.instance.getFacebookEvents(false), this, this);
        MaterialDialog.SingleButtonCallback cancelCallback = new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The abort flag both stops the importer and keeps a second cancel tap from
                // scheduling a second navigation. The 600 ms delay lets the dialog close before
                // the activity changes.
                if(!importer.pictureDownloadAborted){
                    importer.pictureDownloadAborted = true;
                    dialog.dismiss();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishAndStartMain();
                        }
                    }, 600);
                }
            }
        };
        // Built with its cancel callback but hidden at once, so the field is ready for
        // notifyDataReady while only the import loader is on screen.
        imageLoader = DialogHelper.showLoader(getString(R.string.dialog_fb_loader_import_profile_pictures), this, false, cancelCallback);
        imageLoader.hide();

        Thread dbThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Unlinks come first: a listed event that is no longer a key returns to the plain
                // Facebook state.
                for (Event event : previouslyShownFacebookContacts) {
                    if (!connectedContacts.containsKey(event)) {
                        saveDisconnection(event);
                    }
                }
                for (Map.Entry<Event, TemporaryEvent> entry : connectedContacts.entrySet()) {
                    // Null values are links that were already stored, so only contacts picked on
                    // this screen are written.
                    if (entry.getValue() != null) {
                        saveConnection(entry.getKey(), entry.getValue());
                    }
                }
                // Invalidated after all writes so later reads of the cache pick up the changed
                // sources.
                EventListCache.instance.invalidate();
                // Dialogs are switched on the UI thread because this code runs on the worker
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.hide();
                        imageLoader.show();
                    }
                });
                // The download starts only after every database write has finished; completion
                // arrives through notifyDataReady.
                importer.startPictureDownload();
            }
        });
        dbThread.start();
    }

    /**
     * Returns an event to Facebook-only form by clearing the contact details and using the bare
     * Facebook id as source id.
     */
    private void saveDisconnection(Event event){
        event.setSource(Source.FACEBOOK);
        event.setContactInformation("");
        event.setSourceId(event.getFacebookSourceId());
        event.updateEditScreenChangesInDatabase();
    }

    /**
     * The new source id joins the contact id and the Facebook id with "##!##", so contact "42" and
     * Facebook id "100" give "42##!##100". The stored image is replaced only when a phone book
     * image was copied. The date is replaced only when the phone book has a birthday, and
     * updateDateUniformed runs after that change.
     */
    private void saveConnection(Event event, TemporaryEvent contact){
        event.setSource(Source.FACEBOOK_WITH_PHONE_CONTACT);
        String facebookId = event.getFacebookSourceId();
        String sourceId = contact.getId()+"##!##"+facebookId;
        event.setSourceId(sourceId);
        String imagePath = copyPhoneBookImageIfAvailable(contact);
        // An empty path means no image was copied, so the existing image and image type stay.
        if(!imagePath.equals("")){
            event.setImagePath(imagePath);
            event.setImageType(ImageType.IMPORTED_FROM_PHONEBOOK);
        }
        event.setContactInformation(PhoneBook.getContactInformation(contact, getApplicationContext()));
        String dateFromPhoneBook = PhoneBook.getBirthdayForPhoneBookId(getApplicationContext(), contact.getId());
        if(dateFromPhoneBook != null) {
            event.setDate(Helper.readSimpleDate(dateFromPhoneBook));
            event.updateDateUniformed();
        }
        event.updateEditScreenChangesInDatabase();
    }

    /**
     * Returns "" when there is no contact or the contact has no image URI; otherwise returns the
     * path FileHelper gives for the copied contact image.
     */
    private String copyPhoneBookImageIfAvailable(TemporaryEvent contact){
        if(contact == null || contact.getImageUri() == null)
            return "";
        return FileHelper.copyContactImageToBirthdayFolder(getApplicationContext(), contact.getId());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.toolbar_connect_events, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.toolbar_send:
                handleSave();
                return true;
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                finishAndGoBack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The event is kept in a field because the contact arrives later, through permissionsGranted
     * and then onActivityResult.
     */
    public void connect(Event event) {
        currentConnectingEvent = event;
        // Code 101 is the one permissionsGranted checks before opening the picker.
        requestPermissions(101, new Permission[]{Permission.READ_CONTACTS});
    }


    /**
     * Dropping the key turns the event into an unlink at save time, and the list is redrawn to
     * show it.
     */
    public void disconnect(Event event) {
        connectedContacts.remove(event);
        ((ConnectPhoneBookListAdapter)eventList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    protected void permissionsGranted(int requestCode) {
        if (requestCode == 101) {
            Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(i, GET_CONTACT);
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        if (reqCode == GET_CONTACT && resultCode == RESULT_OK) {
            // A cancelled pick does nothing; a null contact shows a toast and leaves the map
            // unchanged.
            TemporaryEvent contact = PhoneBook.readContactFromIntent(data, getApplicationContext());
            if (contact != null) {
                connectContact(contact);
            } else {
                Toast.makeText(this, getString(R.string.create_could_not_import_contact), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishAndGoBack();
    }

    /**
     * Only the pictures-imported notification is handled; it closes the picture loader and opens
     * the main screen.
     */
    @Override
    public void notifyDataReady(NotificationCode code) {
        if (NotificationCode.FACEBOOK_PICTURES_IMPORTED == code) {
            imageLoader.dismiss();
            finishAndStartMain();
        }
    }

    private void finishAndStartMain(){
        // Static flag set before starting MainActivity.
        MainActivity.JUST_IMPORTED_FROM_FB = true;
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }

    /**
     * Back and Up both land here, returning to ToggleFacebookEventsActivity without saving
     * anything.
     */
    private void finishAndGoBack(){
        startActivity(new Intent(getApplicationContext(), ToggleFacebookEventsActivity.class));
        finish();
    }

    private void connectContact(TemporaryEvent contact) {
        if(contact == null){
            return;
        }
        // Replaces any contact already stored for this event, then redraws the list.
        connectedContacts.put(currentConnectingEvent, contact);
        currentConnectingEvent = null;
        ((ConnectPhoneBookListAdapter)eventList.getAdapter()).notifyDataSetChanged();
    }
}
