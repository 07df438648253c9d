/*
 * Turns a stored source name back into a Source, using LOCALLY_CREATED for anything else.
 */
package com.quadatra.alarm.reminderAlertv1.Event;

/**
 * Stored by name (toString) in the source column and compared there as an SQL literal.
 */
public enum Source {
    LOCALLY_CREATED,
    PHONEBOOK,
    FACEBOOK,
    FACEBOOK_WITH_PHONE_CONTACT;

    /**
     * A null, unknown or renamed value gives LOCALLY_CREATED. Renaming a constant therefore makes
     * its stored rows count as locally created.
     */
    public static Source getFromName(String name) {
        for (Source source : values()) {
            if (source.name().equals(name)) {
                return source;
            }
        }
        return LOCALLY_CREATED;
    }
}
