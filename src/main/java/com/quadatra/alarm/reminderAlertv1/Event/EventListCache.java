/*
 * Caches the event lists in one shared instance. The full list is read from EventDao on first
 * request, and the alphabetical and in-use lists are built as copies of it. invalidate drops all
 * three, so the next call reads the database again. The Facebook lookups always go to the database
 * and skip the cache. The getters return the cached lists themselves, so a caller that changes one
 * changes it for every screen until the next invalidate.
 */
package com.quadatra.alarm.reminderAlertv1.Event;

import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The event lists the screens show, read from the database on first use and kept until
 * invalidate(). Writers call invalidate() from any thread, so every access is synchronized.
 */
public class EventListCache {
    /**
     * The only instance, since the constructor is private.
     */
    public static final EventListCache instance = new EventListCache();

    private ArrayList<Event> allEventList;
    private ArrayList<Event> allEventListAlphabetically;
    private List<Event> inUseEventList;

    private EventListCache() {
    }

    public synchronized void invalidate() {
        allEventList = null;
        allEventListAlphabetically = null;
        inUseEventList = null;
    }

    /** Active events of every type, ordered by next occurrence. */
    public synchronized ArrayList<Event> getAllEventList() {
        if (allEventList == null) {
            allEventList = EventDao.getEventsSortedFromDatabase(null);
        }
        return allEventList;
    }

    public synchronized ArrayList<Event> getAllEventListAlphabetically() {
        if (allEventListAlphabetically == null) {
            // Sorts a copy, so the full list keeps its order by next occurrence.
            allEventListAlphabetically = new ArrayList<Event>(getAllEventList());
            Collections.sort(allEventListAlphabetically, (e1, e2) -> e1.getName().compareToIgnoreCase(e2.getName()));
        }
        return allEventListAlphabetically;
    }

    /**
     * The list the event list shows: all events by next occurrence, or with the past-birthdays
     * setting on, the events of the last days first, oldest first.
     */
    public synchronized List<Event> getInUseEventList() {
        if (inUseEventList == null) {
            // A copy, so moving past events to the front does not reorder the full list.
            ArrayList<Event> list = new ArrayList<Event>(getAllEventList());
            if (SettingsManager.instance.getBPref(SettingsManager.Settings.PAST_BIRTHDAYS, false)) {
                ArrayList<Event> past = new ArrayList<Event>();
                for (Event event : list) {
                    if (event.isPastEvent()) {
                        past.add(event);
                    }
                }
                // Past events are taken out and put back at the front, sorted by days since they
                // happened, largest first. E.g. events 20 and 5 days ago come in that order, ahead
                // of all upcoming ones.
                list.removeAll(past);
                Collections.sort(past, (e1, e2) -> e2.getDaySinceLastDateOccurrence() - e1.getDaySinceLastDateOccurrence());
                list.addAll(0, past);
            }
            inUseEventList = list;
        }
        return inUseEventList;
    }

    public synchronized void setInUseEventList(List<Event> inUseEventList) {
        // Holds until the next invalidate, after which the list is built from the database and
        // settings again.
        this.inUseEventList = inUseEventList;
    }

    public synchronized Event getEventById(int id) {
        // Linear search over the cached full list; ids of events outside that list give null.
        for (Event event : getAllEventList()) {
            if (event.getId() == id) {
                return event;
            }
        }
        return null;
    }

    /** Imported Facebook events, switched off ones included. */
    public ArrayList<Event> getFacebookEvents() {
        // Reads the database on every call and keeps nothing in the cache.
        return getFacebookEvents(true);
    }

    public ArrayList<Event> getFacebookEvents(boolean activeAndInactive) {
        ArrayList<Event> facebookEvents = new ArrayList<Event>();
        for (Event event : EventDao.getEventsSortedFromDatabase(null, -1, false, activeAndInactive)) {
            if (event.isFacebookEvent()) {
                facebookEvents.add(event);
            }
        }
        return facebookEvents;
    }

    /**
     * Both counters read the cached full list, so they reflect the last load until invalidate.
     */
    public synchronized int getVIPAmount() {
        int amount = 0;
        for (Event event : getAllEventList()) {
            if (event.isFavorite()) {
                amount++;
            }
        }
        return amount;
    }

    public synchronized int countManuallyAddedEvents() {
        int amount = 0;
        for (Event event : getAllEventList()) {
            if (event.getSource() == Source.LOCALLY_CREATED) {
                amount++;
            }
        }
        return amount;
    }
}
