/*
 * Deletes phonebook events that duplicate another phonebook event by name, matching date and event
 * type, then marks the cleanup as done in settings. Deletion passes repeat until one finds
 * nothing, and the method returns whether the first pass deleted anything.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;

import java.util.ArrayList;

public class RepairClass {

    public static boolean deleteDuplicatesFromPhoneBookWithSameName() {
        ArrayList<Event> allPhoneBookEvents = EventDao.getAllPhoneBookEvents();

        ArrayList<Event> eventsToDelete = new ArrayList<>();

        for (Event event : allPhoneBookEvents) {
            // Example: for three identical events A, B and C, A is listed, then B and C are
            // rejected as matching A, so this pass deletes A only.
            if (findDuplicate(event, allPhoneBookEvents) != null) {
                addToDeletionListIfFirstOccurrence(event, eventsToDelete);
            }
        }

        boolean result = eventsToDelete.size() > 0;

        for (Event event1 : eventsToDelete) {
            EventDao.deleteEvent(event1);
        }
        // Each run deletes one event of each group, so larger groups need another run.
        if (result) {
            // The recursive result is discarded. A group of n duplicates takes n passes, the last
            // of which finds nothing, and every pass also sets CONTACT_DUPLICATES_CLEANED.
            deleteDuplicatesFromPhoneBookWithSameName();
        }
        SettingsManager.instance.setPref(SettingsManager.Settings.CONTACT_DUPLICATES_CLEANED, true);
        LH.log("found: " + result);
        return result;
    }


    private static Event findDuplicate(Event eventToCompare, ArrayList<Event> allPhoneBookEvents) {
        for (Event event : allPhoneBookEvents) {
            // if event in list has a different id and name and date and type is same, then it is a duplicate
            if (event.getId() != eventToCompare.getId() &&
                    event.getName().equals(eventToCompare.getName()) &&
                    Helper.doDatesMatch(event.getDate(), eventToCompare.getDate()) &&
                    event.getEventType() == eventToCompare.getEventType()
                    ) {
                return event;
            }
        }
        return null;
    }

    private static void addToDeletionListIfFirstOccurrence(Event event, ArrayList<Event> eventsToDelete) {
        // Only the first event of a group of duplicates is added to the deletion list
        for (Event eventToDelete : eventsToDelete) {
            if (eventToDelete.getId() == event.getId()) { // same event
                return; // no need to add to deletion list
            }
            if (eventToDelete.getName().equals(event.getName()) &&
                    Helper.doDatesMatch(eventToDelete.getDate(), event.getDate()) &&
                    eventToDelete.getEventType() == event.getEventType()
                    ) {
                return; // no need to add to deletion list
            }
        }

        eventsToDelete.add(event);
    }

}
