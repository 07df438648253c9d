/*
 * Checks how contacts' birthdays and anniversaries become events: a sync started by hand from the
 * add menu, the scheduled automatic sync, the duplicate cleanup at start, and the contact
 * suggestions on the create screen. Every test reads from Contacts, an in-memory provider
 * registered under the contacts authority before each test. Its add method fills it with one
 * contact, that contact's event row and a phone row. syncFromAddMenu walks the add menu through to
 * the summary dialog and returns its text, so tests compare the counts it reports. Imported events
 * are then read back from EventDao by their phone-book source.
 */
package com.quadatra.alarm.reminderAlertv1.contactManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.AppTestBase;
import com.quadatra.alarm.reminderAlertv1.CreateEventActivity;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** J11: the phone book sync from the add menu, its unknown dates and the automatic sync. */
public class PhoneBookTest extends AppTestBase {

    /**
     * Runs before each test: the provider's database is rebuilt, the contacts permission is
     * granted so the sync passes its permission step, and the shared PhoneBook instance is
     * invalidated so it holds nothing from an earlier test.
     */
    @Before
    public void phoneBook() {
        Contacts.register();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        PhoneBook.getInstance().invalidate();
    }

    @Test
    public void syncFromTheAddMenuImportsABirthdayOnceWithPhotoAndNumbers() throws Exception {
        Contacts.add(7, "Anna Berg", CommonDataKinds.Event.TYPE_BIRTHDAY, "1990-05-17");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Imported 1 birthday and 0 anniversaries.\nUpdated 1 event.", syncFromAddMenu(main));
        // The second summary comes from a new dialog: the same contact is not imported again, and
        // the list still holds one event.
        assertEquals("Imported 0 birthdays and 0 anniversaries.\nUpdated 1 event.", syncFromAddMenu(main));
        RecyclerView list = main.eventListFragment.getView().findViewById(R.id.event_list_recycler);
        assertEquals(1, list.getAdapter().getItemCount());

        ArrayList<Event> imported = EventDao.getEventsBySourceType(Source.PHONEBOOK, null);
        assertEquals(1, imported.size());
        Event anna = imported.get(0);
        assertEquals("Anna Berg", anna.getName());
        assertEquals("1990-05-17", Helper.getSimpleDate(anna.getDate()));
        // The contact's row id becomes the event's source id, as a string.
        assertEquals("7", anna.getSourceId());
        assertEquals(ImageType.IMPORTED_FROM_PHONEBOOK, anna.getImageType());
        // Contact details are stored as JSON with the phone numbers under a key taken from the
        // app's strings; the stored TYPE_MOBILE code comes back as the label mobile.
        JSONObject phone = new JSONObject(anna.getContactInformation())
                .getJSONArray(app.getString(R.string.json_phone_numbers)).getJSONObject(0);
        assertEquals("+49 151 7000", phone.getString("number"));
        assertEquals("mobile", phone.getString("type"));
    }

    @Test
    public void datesInUnknownFormatsAreReportedAfterTheSync() {
        Contacts.add(8, "Carl", CommonDataKinds.Event.TYPE_BIRTHDAY, "sometime in May");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        syncFromAddMenu(main);

        // Unreadable dates are reported in a dialog with an email field; waiting for that field is
        // how the test knows the sync has ended.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.edit_email) != null);
        // A contact whose date cannot be read yields no event.
        assertTrue(EventDao.getEventsBySourceType(Source.PHONEBOOK, null).isEmpty());
    }

    @Test
    public void anniversaryWithoutADateIsLeftOutAndTheSyncFinishes() {
        // The event row carries a null date.
        Contacts.add(7, "Anna Berg", CommonDataKinds.Event.TYPE_ANNIVERSARY, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Imported 0 birthdays and 0 anniversaries.\nUpdated 0 events.", syncFromAddMenu(main));
    }

    @Test
    public void startKeepsOneOfThreeSameSyncedBirthdays() {
        for (int i = 0; i < 3; i++) {
            // Three identical phone-book events with the same source id, saved directly without
            // any sync.
            EventDao.saveEventToDatabase(app, Event.getBluePrint("Anna Berg", EventType.BIRTHDAY, new GregorianCalendar(1990, 4, 17), "",
                    ImageType.NO_IMAGE_SET, false, Source.PHONEBOOK, "7", ""));
        }

        // Only the start runs, with no sync; the duplicates are removed during it.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(1, EventDao.getAllPhoneBookEvents().size());
    }

    @Test
    public void switchedOnAutoSyncImportsWhenItsAlarmFires() {
        // A month and day with no year.
        Contacts.add(9, "Dora", CommonDataKinds.Event.TYPE_ANNIVERSARY, "--05-17");
        SettingsManager.instance.setPref(SettingsManager.Settings.AUTO_SYNC_PHONE_BOOK, true);

        AutoSyncerPhoneBook.toggle(true);
        // Only alarms aimed at AutoSyncReceiver are fired, by broadcasting their saved intent at
        // once instead of waiting for the trigger time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent scheduled = shadowOf(alarm.operation).getSavedIntent();
            if (scheduled.getComponent().getClassName().equals(AutoSyncReceiver.class.getName())) {
                app.sendBroadcast(scheduled);
            }
        }

        // The import triggered by the broadcast finishes asynchronously.
        waitFor(() -> !EventDao.getEventsBySourceType(Source.PHONEBOOK, null).isEmpty());
        Event dora = EventDao.getEventsBySourceType(Source.PHONEBOOK, null).get(0);
        // Being an anniversary, the name gets a prefix, and the missing year is kept as such.
        assertEquals("Anniversary Dora", dora.getName());
        assertTrue(dora.hasNoYear());
    }

    @Test
    public void typedNameSuggestsAContactWhichIsConnectedWhenPicked() {
        Contacts.add(7, "Anna Berg", CommonDataKinds.Event.TYPE_BIRTHDAY, "1990-05-17");
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        AutoCompleteTextView name = create.findViewById(R.id.edit_text_contact_name);

        name.requestFocus();
        name.setText("ann");
        // android.widget.Filter filters on a worker thread, so the test waits for the one matching
        // contact.
        waitFor(() -> name.getAdapter().getCount() == 1);
        boolean[] filtered = {false}; // a further letter matching nobody keeps the shown suggestion
        ((Filterable) name.getAdapter()).getFilter().filter("annx", count -> filtered[0] = true);
        waitFor(() -> filtered[0]);
        // After the filter that matched nobody, the first row still names the contact.
        assertEquals("Anna Berg", ((TextView) name.getAdapter().getView(0, null, null).findViewById(R.id.name_field)).getText().toString());
        // The listener is called directly with null parent and view, so only the position reaches
        // it.
        name.getOnItemClickListener().onItemClick(null, null, 0, 0); // the tap on the first suggestion

        assertEquals("Anna Berg", name.getText().toString());
        // The connected contact's id is the provider's row id.
        assertEquals("7", create.connectedContact.getId());
    }

    /** Add menu → contacts permission (granted) → sync dialog → sync now; returns the summary. */
    private String syncFromAddMenu(MainActivity main) {
        // Opens the phone-book import from the add menu, which shows the sync dialog.
        main.findViewById(R.id.event_list_import_phone_book).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs shown up to now are skipped later, so a summary from an earlier sync on the same
        // activity is never read again.
        int before = shown.size();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        String[] summary = new String[1];
        // Polls the newer dialogs for the one titled as the sync summary; its content is the text
        // returned.
        waitFor(() -> {
            for (Dialog dialog : shown.subList(before, shown.size())) {
                if (dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getTitleView().getText().toString()
                        .equals(app.getString(R.string.dialog_phone_book_synced_title))) {
                    summary[0] = ((MaterialDialog) dialog).getContentView().getText().toString();
                }
            }
            return summary[0] != null;
        });
        return summary[0];
    }

    /**
     * The phone book the tests serve under ContactsContract's authority: the data rows (events,
     * phone numbers) and the contacts with their photo, in an in-memory database.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance while add and row are static;
         * register replaces the database for each test.
         */
        private static SQLiteDatabase db;

        /**
         * Must run before add; data15 holds the photo's PNG bytes, as in the platform's photo
         * rows.
         */
        public static void register() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER, display_name, photo_uri, lookup, data15)");
            db.execSQL("CREATE TABLE data (contact_id INTEGER, display_name, photo_uri, lookup, has_phone_number, mimetype, data1, data2 TEXT, data3)");
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }

        /** A contact with a photo, a mobile number and one event row of the given type and date. */
        public static void add(long id, String name, int eventType, String date) {
            // A 4 by 4 bitmap compressed to PNG gives real image bytes for the photo.
            Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            photo.compress(Bitmap.CompressFormat.PNG, 100, png);
            // The photo URI sits under the contact's URI, so query routes it to the contacts table
            // by id.
            String photoUri = ContactsContract.Contacts.CONTENT_URI + "/" + id + "/photo";
            db.execSQL("INSERT INTO contacts VALUES (?, ?, ?, ?, ?)", new Object[]{id, name, photoUri, "key" + id, png.toByteArray()});
            row(id, CommonDataKinds.Event.CONTENT_ITEM_TYPE, date, eventType);
            row(id, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+49 151 7000", CommonDataKinds.Phone.TYPE_MOBILE);
        }

        /**
         * Name, photo URI and lookup key are copied from the contact row, so the contact must be
         * inserted first; has_phone_number is always 1 and data3 stays null.
         */
        private static void row(long id, String mimetype, String data1, int data2) {
            db.execSQL("INSERT INTO data SELECT _id, display_name, photo_uri, lookup, 1, ?, ?, ?, NULL FROM contacts WHERE _id = ?",
                    new Object[]{mimetype, data1, data2, id});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Routes by path: contacts/<id>/… (such as the photo URI) selects that contact by id
            // and replaces any given selection; a two-segment data path adds a mimetype filter,
            // phones or else email, in front of the caller's selection; a one-segment path queries
            // that table as asked.
            List<String> path = uri.getPathSegments();
            if (path.get(0).equals("contacts") && path.size() > 1) {
                selection = "_id = " + path.get(1);
            } else if (path.size() > 1) {
                String mimetype = path.get(1).equals("phones") ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE : CommonDataKinds.Email.CONTENT_ITEM_TYPE;
                selection = "mimetype = '" + mimetype + "' AND " + selection;
            }
            // The first path segment names the table, so only contacts and data can be answered.
            return db.query(path.get(0), projection, selection, selectionArgs, null, null, sortOrder);
        }

        // read-only
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
