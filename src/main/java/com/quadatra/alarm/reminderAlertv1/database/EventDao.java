/*
 * Reads and writes rows of the events table, turning each row into an Event and back. Every read
 * goes through queryEvents, which selects the columns named in EventTable and appends a condition
 * built by the caller. readEventsFromCursor then walks the cursor and, unless asked otherwise,
 * drops rows whose status is not activated. Event-type restrictions come from
 * generateEventListFilter, optionally prefixed with AND. Writes either insert a full row or update
 * chosen columns by id through BasisDao. Insert and delete also refresh widgets, and delete also
 * invalidates the shared EventListCache.
 */
package com.quadatra.alarm.reminderAlertv1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.Event.ZodiacSign;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.EventComparator;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.TemporaryEvent;
import com.quadatra.alarm.reminderAlertv1.widgets.WidgetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class EventDao {
    /**
     * Inserts a new row without an id column, so the id is assigned by the database. Dates are
     * stored in Helper's simple-date text form, enum values by their ids, and booleans as ints via
     * Helper.booleanToInt.
     */
    public static void saveEventToDatabase(Context context, Event event) {
        ContentValues values = new ContentValues();
        values.put(EventTable.NAME.toString(), event.getName());
        values.put(EventTable.EVENT_TYPE.toString(), event.getEventType().getId());
        values.put(EventTable.DATE.toString(), Helper.getSimpleDate(event.getDate()));
        values.put(EventTable.DATE_UNIFORMED.toString(), Helper.getSimpleDate(event.getDateUniformed()));
        values.put(EventTable.IMAGE_PATH.toString(), event.getImagePath());
        values.put(EventTable.IMAGE_TYPE.toString(), event.getImageType().getId());
        values.put(EventTable.FAVORITE.toString(), Helper.booleanToInt(event.isFavorite()));
        values.put(EventTable.SOURCE.toString(), event.getSource().toString());
        values.put(EventTable.SOURCE_ID.toString(), event.getSourceId());
        values.put(EventTable.CONTACT_INFORMATION.toString(), event.getContactInformation());
        values.put(EventTable.STAR_SIGN.toString(), event.getZodiacSign().getId());

        // A null note is replaced by a JSON object with an empty content list, so every inserted
        // row carries a notes document.
        if (event.getNotes() != null) {
            values.put(EventTable.NOTE.toString(), event.getNotes());
        } else {
            values.put(EventTable.NOTE.toString(), obtainDefaultNotes());
        }

        values.put(EventTable.STATUS.toString(), Helper.booleanToInt(event.isActivated()));

        //write object into the database
        DatabaseManager.executeInsert("events", values);
        // Widgets are refreshed after the insert so they can show the new event.
        WidgetManager.updateWidgets();
    }

    /**
     * Overload chain: limit -1 means no limit; by default favorites are not required and inactive
     * events are left out.
     */
    public static ArrayList<Event> getEventsSortedFromDatabase(EventType eventType) {
        return getEventsSortedFromDatabase(eventType, -1);
    }

    public static ArrayList<Event> getEventsSortedFromDatabase(EventType eventType, int limit) {
        return getEventsSortedFromDatabase(eventType, limit, false);
    }

    public static ArrayList<Event> getEventsSortedFromDatabase(EventType eventType, int limit, boolean onlyVips) {
        return getEventsSortedFromDatabase(eventType, limit, onlyVips, false);
    }

    /**
     * Splits the events around today's date, moved into the reference year, and returns the
     * upcoming part followed by the earlier part. Example: if today is 10 March, an event whose
     * uniformed date is 15 March goes into the first list and one on 2 January into the second.
     * The result therefore starts at 15 March and wraps round to 2 January. An event on today's
     * date counts as upcoming because the check is after-or-equal.
     */
    public static ArrayList<Event> getEventsSortedFromDatabase(EventType eventType, int limit, boolean onlyVips, boolean activeAndInactive) {
        ArrayList<Event> events = getEventsFromDatabase(eventType, activeAndInactive);
        if (onlyVips) {
            eliminateNotVips(events);
        }

        // events from today on come first, the earlier ones of the year follow; both parts sorted
        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
        // Uniformed dates are stored in the year DateFormatHelper.leapYearDatabase, so today is
        // moved into that year before it is compared with them.
        calendar.set(Calendar.YEAR, DateFormatHelper.leapYearDatabase);
        DateFormatHelper.clearAccuracy(calendar);
        // modifyCalendarForShowingPastBirthdays returns its argument unchanged, so the split point
        // stays at today.
        calendar = modifyCalendarForShowingPastBirthdays(calendar);

        ArrayList<Event> sortedEvents = new ArrayList<Event>(events.size());
        ArrayList<Event> earlierEvents = new ArrayList<Event>();
        for (Event event : events) {
            if (DateFormatHelper.isC1AfterOrEqualToC2(event.getDateUniformed(), calendar)) {
                sortedEvents.add(event);
            } else {
                earlierEvents.add(event);
            }
        }

        // Each half is sorted with EventComparator before they are joined, so the wrap-around
        // order between the halves is kept.
        Collections.sort(sortedEvents, new EventComparator());
        Collections.sort(earlierEvents, new EventComparator());
        sortedEvents.addAll(earlierEvents);

        // The limit is applied after the wrap-around ordering, so a limit of 3 keeps the next
        // three upcoming events; 0 or a negative value keeps all of them. Clearing the subList
        // removes the tail in place.
        if (limit > 0 && sortedEvents.size() > limit) {
            sortedEvents.subList(limit, sortedEvents.size()).clear();
            sortedEvents.trimToSize();
        }

        return sortedEvents;
    }

    private static GregorianCalendar modifyCalendarForShowingPastBirthdays(GregorianCalendar calendar) {
        return calendar;
    }

    /**
     * Removes non-favorite events in place through the iterator; removing through the list during
     * a for-each loop would throw ConcurrentModificationException.
     */
    private static void eliminateNotVips(ArrayList<Event> events) {
        for (Iterator<Event> iterator = events.iterator(); iterator.hasNext(); ) {
            Event event = iterator.next();

            if (!event.isFavorite()) {
                iterator.remove();
            }
        }
    }

    private static ArrayList<Event> getEventsFromDatabase(EventType eventType) {
        return getEventsFromDatabase(eventType, false);
    }

    /**
     * An empty filter, produced for any type other than BIRTHDAY or ANNIVERSARY, yields no WHERE
     * clause, so every row is read. The cursor is closed here after all rows have been copied out.
     */
    private static ArrayList<Event> getEventsFromDatabase(EventType eventType, boolean activeAndInactive) {
        ArrayList<Event> list = new ArrayList<Event>();
        String filter = generateEventListFilter(eventType);

        Cursor cursor = queryEvents(filter.equals("") ? "" : " WHERE " + filter);
        list.addAll(readEventsFromCursor(cursor, activeAndInactive));
        cursor.close();
        return list;
    }

    /**
     * Returns active events whose uniformed date equals today shifted by dayOffset, ordered by
     * name. eventTypeSelectionString is appended verbatim after the status condition, so it must
     * start with its own AND; null adds no condition.
     */
    public static ArrayList<Event> getEventsForParticularDay(int dayOffset, String eventTypeSelectionString) {
        ArrayList<Event> list = new ArrayList<Event>();
        GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
        calendar.set(Calendar.YEAR, DateFormatHelper.leapYearDatabase);
        calendar.add(Calendar.DATE, dayOffset);

        String eventTypeSelection = eventTypeSelectionString != null ? eventTypeSelectionString : "";
        // Setting the year again after the shift folds a date that crossed a year boundary back
        // into the reference year. For example, dayOffset 1 on 31 December gives 1 January of the
        // following year, and this line moves it back so that it can equal the stored uniformed
        // dates.
        calendar.set(Calendar.YEAR, DateFormatHelper.leapYearDatabase);
        Cursor cursor = queryEvents(" WHERE \"" + EventTable.DATE_UNIFORMED + "\" = \"" + Helper.getSimpleDate(calendar) + "\" AND \"" + EventTable.STATUS + "\" = \"1\"" + eventTypeSelection + " ORDER BY " + EventTable.NAME + " ASC");
        list.addAll(readEventsFromCursor(cursor));
        cursor.close();
        return list;
    }

    /**
     * Finds the stored event tied to a phone-book contact with three queries. The first takes
     * phone-book rows with the same source id. The second takes Facebook rows merged with a phone
     * contact whose source id starts with the contact id. The third takes phone-book rows with the
     * same name whose date also matches. Results are appended in that order, so for birthdays and
     * other types the earliest hit wins. For anniversaries, only a candidate whose date matches is
     * returned.
     */
    public static Event getWithPhoneBookConnectedEventBySourceIdAndTypeAndName(TemporaryEvent temporaryEvent) {
        ArrayList<Event> list = new ArrayList<Event>();

        Cursor cursor = queryEvents(" WHERE " + EventTable.SOURCE_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(temporaryEvent.getId())) + " AND "
                + EventTable.SOURCE + "=\"" + Source.PHONEBOOK + "\"" + generateEventListFilterWithAnd(temporaryEvent.getEventType()));
        list.addAll(readEventsFromCursor(cursor));
        cursor.close();


        // The pattern is the contact id, then "##!##", then any suffix, so it matches combined
        // source ids that begin with the phone contact id; getFacebookEventsBySourceId matches the
        // Facebook id as the suffix instead.
        cursor = queryEvents(" WHERE " + EventTable.SOURCE_ID + " LIKE " + DatabaseUtils.sqlEscapeString(temporaryEvent.getId() + "##!##%") + " AND "
                + EventTable.SOURCE + "=\"" + Source.FACEBOOK_WITH_PHONE_CONTACT + "\"" + generateEventListFilterWithAnd(temporaryEvent.getEventType()));
        list.addAll(readEventsFromCursor(cursor));
        cursor.close();

        ArrayList<Event> nameMatches = new ArrayList<Event>();
        cursor = queryEvents(" WHERE " + EventTable.NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(temporaryEvent.getName())) + " AND "
                + EventTable.SOURCE + "=\"" + Source.PHONEBOOK + "\"" + generateEventListFilterWithAnd(temporaryEvent.getEventType()));
        nameMatches.addAll(readEventsFromCursor(cursor));
        cursor.close();

        // A name match counts only when the date also matches, so two contacts that share a name
        // but not a date are kept apart.
        for (Event event : nameMatches) {
            if (Helper.doDatesMatch(event.getDate(), temporaryEvent.getEventDate())) {
                list.add(event);
            }
        }

        if (EventType.BIRTHDAY == temporaryEvent.getEventType()) {
            return list.size() > 0 ? list.get(0) : null;
        } else if (EventType.ANNIVERSARY == temporaryEvent.getEventType()) {
            for (Event event : list) {
                if (Helper.doDatesMatch(event.getDate(), temporaryEvent.getEventDate())) {
                    return event;
                }
            }
            return null;
        } else {
            return list.size() > 0 ? list.get(0) : null;
        }

    }

    public static ArrayList<Event> getAllPhoneBookEvents() {
        ArrayList<Event> list = new ArrayList<Event>();
        Cursor cursor = queryEvents(" WHERE " + EventTable.SOURCE + "=\"" + Source.PHONEBOOK + "\"");
        list.addAll(readEventsFromCursor(cursor));
        cursor.close();
        return list;
    }

    /**
     * Collects two kinds of rows for the id. Plain Facebook rows must have a source id exactly
     * equal to sourceId. Combined rows must have a source id ending in "##!##" followed by
     * sourceId. Both reads include inactive rows, so facebookEventExists and
     * updateNameFromFacebookEvent also see deactivated events.
     */
    public static ArrayList<Event> getFacebookEventsBySourceId(String sourceId) {
        ArrayList<Event> list = new ArrayList<Event>();
        Cursor cursor = queryEvents(" WHERE " + EventTable.SOURCE_ID + " =" + DatabaseUtils.sqlEscapeString(String.valueOf(sourceId)) + " AND "
                + EventTable.SOURCE + "=\"" + Source.FACEBOOK + "\"");
        list.addAll(readEventsFromCursor(cursor, true));
        cursor.close();

        cursor = queryEvents(" WHERE " + EventTable.SOURCE_ID + " LIKE " + DatabaseUtils.sqlEscapeString("%##!##" + sourceId) + " AND "
                + EventTable.SOURCE + "=\"" + Source.FACEBOOK_WITH_PHONE_CONTACT + "\"");
        list.addAll(readEventsFromCursor(cursor, true));
        cursor.close();
        return list;
    }

    public static boolean facebookEventExists(String facebookId) {
        return getFacebookEventsBySourceId(facebookId).size() > 0;
    }

    /**
     * Name and stored date must both match exactly. Only active rows count, because
     * readEventsFromCursor is called without activeAndInactive.
     */
    public static boolean eventWithNameAndDateExists(String eventName, GregorianCalendar eventDate) {
        ArrayList<Event> list = new ArrayList<Event>();


        Cursor cursor = queryEvents(" WHERE " + EventTable.NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(eventName)) + " AND "
                + EventTable.DATE + "=\"" + Helper.getSimpleDate(eventDate) + "\"");
        list.addAll(readEventsFromCursor(cursor));
        cursor.close();

        return list.size() > 0;
    }

    public static ArrayList<Event> getEventsBySourceType(Source source, EventType eventType) {
        ArrayList<Event> list = new ArrayList<Event>();
        Cursor cursor = queryEvents(" WHERE " + EventTable.SOURCE + "=\"" + source.toString() + "\"" + generateEventListFilterWithAnd(eventType));
        list.addAll(readEventsFromCursor(cursor));
        cursor.close();
        return list;
    }

    /**
     * Returns null when no active row has this id, so an inactive event is treated as missing.
     */
    public static Event getEventById(int eventId) {
        ArrayList<Event> list = new ArrayList<Event>();
        Cursor cursor = queryEvents(" WHERE " + EventTable.ID + "=\"" + eventId + "\"");
        list.addAll(readEventsFromCursor(cursor));
        cursor.close();
        return list.size() == 0 ? null : list.get(0);
    }

    /**
     * Prefixes the type filter with AND so it can be appended to an existing WHERE clause; an
     * empty filter stays empty, so no dangling AND is produced.
     */
    private static String generateEventListFilterWithAnd(EventType eventType) {
        String filter = generateEventListFilter(eventType);
        return (filter.equals("") ? filter : " AND " + filter);
    }

    /**
     * Runs the same query as getAllPhoneBookEvents and is true only if at least one active
     * phone-book event exists.
     */
    public static boolean hasPhoneBookEvent() {
        ArrayList<Event> list = new ArrayList<Event>();
        Cursor cursor = queryEvents(" WHERE " + EventTable.SOURCE + "=\"" + Source.PHONEBOOK + "\"");
        list.addAll(readEventsFromCursor(cursor));
        cursor.close();
        return list.size() > 0;
    }

    /**
     * Only BIRTHDAY and ANNIVERSARY produce a condition. Any other value, including null, gives
     * the empty string, which callers read as no type restriction.
     */
    private static String generateEventListFilter(EventType eventType) {
        String filter = "";
        if (EventType.BIRTHDAY == eventType) {
            filter = EventTable.EVENT_TYPE + "=\'" + EventType.BIRTHDAY.getId() + "\' ";
        } else if (EventType.ANNIVERSARY == eventType) {
            filter = EventTable.EVENT_TYPE + "=\'" + EventType.ANNIVERSARY.getId() + "\' ";
        }
        return filter;
    }

    private static ArrayList<Event> readEventsFromCursor(Cursor cursor) {
        return readEventsFromCursor(cursor, false);
    }

    /**
     * Walks the cursor from its first row. When activeAndInactive is false, rows whose status maps
     * to not activated are skipped. The caller still owns the cursor and closes it.
     */
    private static ArrayList<Event> readEventsFromCursor(Cursor cursor, boolean activeAndInactive) {
        ArrayList<Event> list = new ArrayList<Event>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Event event = readSingleContactFromCursor(cursor);
            if (activeAndInactive || event.isActivated()) {
                list.add(event);
            }
            cursor.moveToNext();
        }
        return list;
    }

    /**
     * Maps one row to a new Event by looking columns up by name, so the column order in
     * queryEvents does not matter. The stored star sign is not read back; the sign is recomputed
     * from the uniformed date.
     */
    private static Event readSingleContactFromCursor(Cursor cursor) {
        Event event = new Event();
        event.setId(cursor.getInt(cursor.getColumnIndex(EventTable.ID.toString())));
        event.setName(cursor.getString(cursor.getColumnIndex(EventTable.NAME.toString())));
        event.setEventType(EventType.getFromId(cursor.getInt(cursor.getColumnIndex(EventTable.EVENT_TYPE.toString()))));
        event.setDate(Helper.readSimpleDate(cursor.getString(cursor.getColumnIndex(EventTable.DATE.toString()))));
        event.setDateUniformed(Helper.readSimpleDate(cursor.getString(cursor.getColumnIndex(EventTable.DATE_UNIFORMED.toString()))));
        event.setImagePath(cursor.getString(cursor.getColumnIndex(EventTable.IMAGE_PATH.toString())));
        event.setImageType(ImageType.getFromId(cursor.getInt(cursor.getColumnIndex(EventTable.IMAGE_TYPE.toString()))));
        event.setNotes(cursor.getString(cursor.getColumnIndex(EventTable.NOTE.toString())));
        event.setIsFavorite(Helper.intToBoolean(cursor.getInt(cursor.getColumnIndex(EventTable.FAVORITE.toString()))));
        event.setSource(Source.getFromName(cursor.getString(cursor.getColumnIndex(EventTable.SOURCE.toString()))));
        event.setSourceId(cursor.getString(cursor.getColumnIndex(EventTable.SOURCE_ID.toString())));
        event.setContactInformation(cursor.getString(cursor.getColumnIndex(EventTable.CONTACT_INFORMATION.toString())));
        event.setStarSign(ZodiacSign.getFromDate(event.getDateUniformed()));
        event.setActivated(Helper.intToBoolean(cursor.getInt(cursor.getColumnIndex((EventTable.STATUS.toString())))));
        return event;
    }

    private static String obtainDefaultNotes() {
        return "{\"content\": []}";
    }

    /**
     * The single SELECT behind every read. condition is appended directly after "FROM events", so
     * it must be empty or begin with a space.
     */
    private static Cursor queryEvents(String condition) {
        return DatabaseManager.executeSelect("SELECT " + EventTable.ID + ", " + EventTable.NAME + ", " + EventTable.EVENT_TYPE + ", "
                + EventTable.DATE + ", " + EventTable.DATE_UNIFORMED + ", " + EventTable.IMAGE_PATH + ", "
                + EventTable.IMAGE_TYPE + ", " + EventTable.NOTE + ", " + EventTable.FAVORITE + ", "
                + EventTable.SOURCE + ", " + EventTable.SOURCE_ID + ", " + EventTable.CONTACT_INFORMATION + ", "
                + EventTable.STATUS + ", " + EventTable.STAR_SIGN
                + " FROM events" + condition);
    }

    /**
     * Each update method rewrites only its named columns of the row with the event's id, passing
     * the values as bound string parameters, so the event must already hold the new values.
     */
    public static void updateVipStatus(Event event) {
        BasisDao.executeUpdate("UPDATE events SET " + EventTable.FAVORITE + "=? WHERE " + EventTable.ID + "=?",
                true, Integer.toString(Helper.booleanToInt(event.isFavorite())), Integer.toString(event.getId()));
    }

    public static void updateNotesList(Event event) {
        BasisDao.executeUpdate("UPDATE events SET " + EventTable.NOTE + "=? WHERE " + EventTable.ID + "=?",
                true, event.getNotes(), Integer.toString(event.getId()));
    }

    public static void updateImagePath(Event event) {
        BasisDao.executeUpdate("UPDATE events SET " + EventTable.IMAGE_PATH + "=?, " + EventTable.IMAGE_TYPE + "=? WHERE " + EventTable.ID + "=?",
                true, event.getImagePath(), Integer.toString(event.getImageType().getId()), Integer.toString(event.getId()));
    }

    public static void updateContactInformation(Event event) {
        BasisDao.executeUpdate("UPDATE events SET " + EventTable.CONTACT_INFORMATION + "=? WHERE " + EventTable.ID + "=?",
                true, event.getContactInformation(), Integer.toString(event.getId()));
    }

    public static void updateName(Event event) {
        BasisDao.executeUpdate("UPDATE events SET " + EventTable.NAME + "=? WHERE " + EventTable.ID + "=?",
                true, event.getName(), Integer.toString(event.getId()));
    }

    /**
     * Copies the given name onto every stored event sharing its Facebook source id, plain or
     * combined, and updates only rows whose name differs.
     */
    public static void updateNameFromFacebookEvent(Event event) {
        ArrayList<Event> list = getFacebookEventsBySourceId(event.getSourceId());
        for (Event e : list) {
            if (!e.getName().equals(event.getName())) {
                BasisDao.executeUpdate("UPDATE events SET " + EventTable.NAME + "=? WHERE " + EventTable.ID + " =?",
                        true, event.getName(), Integer.toString(e.getId()));
            }
        }
    }

    /**
     * Rewrites in one statement every column the edit screen can change, taking the source id from
     * getAssembledSourceId. Favorite and notes are left as they are; they have their own update
     * methods.
     */
    public static void updateEditScreenChanges(Event event) {
        BasisDao.executeUpdate("UPDATE events SET " + EventTable.NAME + "=?, " + EventTable.DATE + "=?, " + EventTable.DATE_UNIFORMED + "=?, "
                        + EventTable.STAR_SIGN + "=?, " + EventTable.IMAGE_PATH + "=?, " + EventTable.IMAGE_TYPE + "=?, " + EventTable.SOURCE + "=?, "
                        + EventTable.SOURCE_ID + "=?, " + EventTable.STATUS + "=?, " + EventTable.CONTACT_INFORMATION + "=? WHERE " + EventTable.ID + "=?"
                , true, event.getName(), Helper.getSimpleDate(event.getDate()), Helper.getSimpleDate(event.getDateUniformed()), event.getZodiacSign().toString(),
                event.getImagePath(), Integer.toString(event.getImageType().getId()), event.getSource().toString(), event.getAssembledSourceId(),
                Integer.toString(Helper.booleanToInt(event.isActivated())), event.getContactInformation(), Integer.toString(event.getId()));
    }

    /**
     * After the delete, the cached event list is invalidated so that later reads through it don't
     * return the removed event, and widgets are refreshed.
     */
    public static void deleteEvent(Event event) {
        BasisDao.executeUpdate("DELETE FROM events WHERE " + EventTable.ID + "=?", true, Integer.toString(event.getId()));
        EventListCache.instance.invalidate();
        WidgetManager.updateWidgets();
    }
}
