/*
 * Tests EventDao and DatabaseManager against the database opened at application start: field round
 * trips, ordering by next occurrence, cursor closing, update and delete, and the split of combined
 * source ids. Events are written through EventDao or Event's update methods and read back through
 * EventDao, so each test covers both directions. One test uses reflection to swap the manager's
 * private database for one whose cursor factory records every cursor it creates.
 */
package com.quadatra.alarm.reminderAlertv1.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadatra.alarm.reminderAlertv1.AppTestBase;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.Event.ZodiacSign;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class EventDaoTest extends AppTestBase {

    @Test
    public void applicationStartOpensTheDatabaseFile() {
        // The file exists before any event is saved.
        assertTrue(new File(DatabaseManager.getDatabasePath(app)).isFile());
    }

    @Test
    public void savedEventIsReadBackWithItsFields() {
        // Month 7 is August, so 24 August 1990; the later arguments are image path, image type,
        // favorite flag, source, source id and contact JSON, as the reads below show.
        Event event = Event.getBluePrint("Anna", EventType.ANNIVERSARY, new GregorianCalendar(1990, 7, 24), "/img/a.jpg",
                ImageType.CUSTOM_IMAGE, true, Source.PHONEBOOK, "42", "{\"phones\":[]}");
        EventDao.saveEventToDatabase(app, event);

        Event read = EventDao.getEventsSortedFromDatabase(null).get(0);
        assertEquals("Anna", read.getName());
        assertEquals(EventType.ANNIVERSARY, read.getEventType());
        assertEquals(new GregorianCalendar(1990, 7, 24), read.getDate());
        // The uniformed date keeps day and month but carries the year 2012.
        assertEquals(new GregorianCalendar(2012, 7, 24), read.getDateUniformed());
        assertEquals("/img/a.jpg", read.getImagePath());
        assertEquals(ImageType.CUSTOM_IMAGE, read.getImageType());
        assertTrue(read.isFavorite());
        assertEquals(Source.PHONEBOOK, read.getSource());
        assertEquals("42", read.getSourceId());
        assertEquals("{\"phones\":[]}", read.getContactInformation());
        // 24 August falls in Virgo.
        assertEquals(ZodiacSign.VIRGO, read.getZodiacSign());
        // A new event comes back activated.
        assertTrue(read.isActivated());
    }

    @Test
    public void eventsComeBackOrderedByNextOccurrence() {
        // Birth years run against the expected order, so the sort cannot follow the year; the
        // event dated yesterday comes last because its next occurrence is almost a year away.
        saveBirthday("Yesterday", inDays(-1, 1980));
        saveBirthday("In ten days", inDays(10, 1990));
        saveBirthday("Today", inDays(0, 2000));
        saveBirthday("Tomorrow", inDays(1, 1970));

        ArrayList<Event> events = EventDao.getEventsSortedFromDatabase(null);
        assertEquals("Today", events.get(0).getName());
        assertEquals("Tomorrow", events.get(1).getName());
        assertEquals("In ten days", events.get(2).getName());
        assertEquals("Yesterday", events.get(3).getName());
        assertEquals(0, events.get(0).getRemainingDaysTillNextDateOccurrence());
        // The event dated today, born in 2000, turns the current year minus 2000.
        assertEquals(new GregorianCalendar().get(Calendar.YEAR) - 2000, events.get(0).getNextBirthdayAge());
    }

    @Test
    public void sortedListClosesItsCursor() throws Exception {
        saveBirthday("Anna", inDays(3, 1990));
        List<Cursor> opened = new ArrayList<>();
        // The private field is replaced so the DAO's next query runs through the recording
        // database.
        Field database = DatabaseManager.class.getDeclaredField("database");
        database.setAccessible(true);
        // Each cursor the factory creates is recorded, so the test can check the one behind the
        // sorted query.
        database.set(DatabaseManager.instance, SQLiteDatabase.openDatabase(DatabaseManager.getDatabasePath(app), (db, driver, table, query) -> {
            opened.add(new SQLiteCursor(driver, table, query));
            return opened.get(opened.size() - 1);
        }, SQLiteDatabase.OPEN_READWRITE));

        assertEquals(1, EventDao.getEventsSortedFromDatabase(null).size());
        // The cursor is closed once the method returns its list.
        assertTrue(opened.get(0).isClosed());
    }

    @Test
    public void updateAndDelete() {
        Event event = saveBirthday("Bert", new GregorianCalendar(1985, 0, 5));
        event.setName("Bertram");
        event.setDate(new GregorianCalendar(1985, 2, 21));
        // The uniformed date is recomputed by hand before saving; the sign read back follows the
        // new date, 21 March being Aries.
        event.updateDateUniformed();
        event.updateEditScreenChangesInDatabase();

        Event updated = EventDao.getEventById(event.getId());
        assertEquals("Bertram", updated.getName());
        assertEquals(new GregorianCalendar(1985, 2, 21), updated.getDate());
        assertEquals(ZodiacSign.ARIES, updated.getZodiacSign());

        EventDao.deleteEvent(updated);
        // A deleted id reads back as null.
        assertNull(EventDao.getEventById(event.getId()));
    }

    @Test
    public void combinedSourceIdRoundTrip() {
        Event event = saveBirthday("Carla", new GregorianCalendar(1995, 4, 1));
        event.setSource(Source.FACEBOOK_WITH_PHONE_CONTACT);
        // The separator ##!## joins the phone-book id and the id that getFacebookSourceId returns;
        // reading splits them, and getAssembledSourceId joins them again.
        event.setSourceId("17##!##100042");
        event.updateEditScreenChangesInDatabase();

        Event read = EventDao.getEventById(event.getId());
        assertEquals("17", read.getSourceId());
        assertEquals("100042", read.getFacebookSourceId());
        assertEquals("17##!##100042", read.getAssembledSourceId());
        // A lookup by the second part alone finds the event.
        assertEquals(1, EventDao.getFacebookEventsBySourceId("100042").size());
    }
}
