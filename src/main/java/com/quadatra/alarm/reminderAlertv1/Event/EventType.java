/*
 * Gives event types a numeric id for storage, with out-of-range ids mapped to BIRTHDAY.
 */
package com.quadatra.alarm.reminderAlertv1.Event;

/**
 * The id is the ordinal: it is stored in the event_type column (default 0 = birthday) and
 * AddBirthdayActivity reads it back through values()[id].
 */
public enum EventType {
    BIRTHDAY,
    ANNIVERSARY;

    /**
     * The id is the ordinal, so reordering or inserting constants changes what stored rows mean.
     */
    public int getId() {
        return ordinal();
    }

    public static EventType getFromId(int id) {
        return id >= 0 && id < values().length ? values()[id] : BIRTHDAY;
    }
}
