/*
 * Sorts events by their uniformed date, breaking ties by name without regard to case.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import com.quadatra.alarm.reminderAlertv1.Event.Event;

import java.util.Comparator;

/**
 * Orders events by day of the year (their uniformed dates share the year 2012), then by name.
 */
public class EventComparator implements Comparator<Event> {
    @Override
    public int compare(Event e1, Event e2) {
        int byDate = e1.getDateUniformed().compareTo(e2.getDateUniformed());
        // Events with equal dates and names that differ only in case compare as 0.
        return byDate != 0 ? byDate : e1.getName().compareToIgnoreCase(e2.getName());
    }
}
