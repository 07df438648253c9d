/*
 * Drives the edit screen through Robolectric and then reads the stored event back through
 * EventDao. Each test saves a birthday and opens EditEventActivity in one of two ways: through the
 * detail screen's edit menu item, whose started intent is built into a real activity, or directly
 * with an "eventToUpdateId" extra. It then changes fields and clicks the save button. When an
 * event is written straight to the database, EventListCache is invalidated first, so that its list
 * yields the generated id.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.contactManagement.PhoneBookTest;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.GregorianCalendar;

/** J3: detail screen → EditEventActivity; the changes are saved. */
public class EditEventActivityTest extends AppTestBase {

    @Test
    public void editingRenamesTheEventAndMovesItsDate() {
        // GregorianCalendar months start at zero, so this is 3 May 1990.
        Event dora = saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("eventId", dora.getId())).setup().get();
        // The edit item only records a started intent; that intent, with the extras the detail
        // screen put on it, is what builds the edit activity below.
        shadowOf(detail).clickMenuItem(R.id.toolbar_edit);

        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text_contact_name)).setText("Dorothea");
        // The picked values are expected back as month index 6 and day 9, that is 9 July 1991, as
        // asserted below.
        CreateEventActivityTest.pickDate(edit, "07", "09", "1991");
        edit.findViewById(R.id.btn_save_event).performClick();

        // Saving finishes the edit screen, so the database reads below happen only after the save
        // went through.
        assertTrue(edit.isFinishing());
        Event edited = EventDao.getEventById(dora.getId());
        assertEquals("Dorothea", edited.getName());
        assertEquals(new GregorianCalendar(1991, 6, 9), edited.getDate());
    }

    /** The detail screen's "connected contact" row follows a link removed in the edit screen. */
    @Test
    public void unlinkingTheContactHidesTheDetailScreensContactRow() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The blueprint links the event to phone-book contact id "7" with Source.PHONEBOOK, which
        // is why the detail screen first shows the connected-contact row.
        EventDao.saveEventToDatabase(app, Event.getBluePrint("Dora", EventType.BIRTHDAY, new GregorianCalendar(1990, 4, 3),
                "", ImageType.NO_IMAGE_SET, false, Source.PHONEBOOK, "7", ""));
        // The event went straight into the database, so the cache is invalidated before its list
        // is read to learn the generated id.
        EventListCache.instance.invalidate();
        Event dora = EventListCache.instance.getAllEventList().get(0);
        ActivityController<EventDetailActivity> detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("eventId", dora.getId())).setup();
        assertEquals(View.VISIBLE, detail.get().findViewById(R.id.connected_contact).getVisibility());
        shadowOf(detail.get()).clickMenuItem(R.id.toolbar_edit);
        // The detail screen is paused and stopped while the edit screen works; restarting and
        // resuming it afterwards is what must refresh the contact row.
        detail.pause().stop();

        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class,
                shadowOf(detail.get()).getNextStartedActivity()).setup().get();
        // Tapping the connected-contact layout drops the link, so after saving the source falls
        // back to LOCALLY_CREATED.
        edit.findViewById(R.id.layout_connected_contact).performClick();
        edit.findViewById(R.id.btn_save_event).performClick();
        detail.restart().resume();

        assertEquals(Source.LOCALLY_CREATED, EventDao.getEventById(dora.getId()).getSource());
        assertEquals(View.GONE, detail.get().findViewById(R.id.connected_contact).getVisibility());
    }

    /** Unlinking the contact and linking another one points the event at the new contact. */
    @Test
    public void linkingAnotherContactMovesTheEventToIt() {
        // The fake contacts provider gets contact 8 with a birthday on the event's date, so the
        // pick result below can be resolved.
        PhoneBookTest.Contacts.register();
        PhoneBookTest.Contacts.add(8, "Dora Berg", ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, "1990-05-03");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        EventDao.saveEventToDatabase(app, Event.getBluePrint("Dora", EventType.BIRTHDAY, new GregorianCalendar(1990, 4, 3),
                "", ImageType.NO_IMAGE_SET, false, Source.PHONEBOOK, "7", ""));
        EventListCache.instance.invalidate();
        int id = EventListCache.instance.getAllEventList().get(0).getId();
        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class,
                new Intent(app, EditEventActivity.class).putExtra("eventToUpdateId", id)).setup().get();

        edit.findViewById(R.id.layout_connected_contact).performClick();
        // After unlinking, the connect layout starts a contact pick for a result; answering it
        // with contact 8's content URI completes the choice.
        edit.findViewById(R.id.layout_connect_contact).performClick();
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 8)));
        edit.findViewById(R.id.btn_save_event).performClick();

        Event dora = EventDao.getEventById(id);
        assertEquals(Source.PHONEBOOK, dora.getSource());
        // The source id is kept as a string, so the new contact reads back as "8".
        assertEquals("8", dora.getSourceId());
    }
}
