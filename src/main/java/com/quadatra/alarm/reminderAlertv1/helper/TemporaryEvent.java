/*
 * Plain data holder for one named entry with an id, an image URI, an optional lookup key and date,
 * and an event type. The constructors chain, each one adding a field to the previous one.
 * deactivatedFromFilter starts false and has no setter, while the image URI and date can be
 * changed afterwards.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.net.Uri;

import com.quadatra.alarm.reminderAlertv1.Event.EventType;

import java.util.GregorianCalendar;

public class TemporaryEvent {

    /**
     * Stays BIRTHDAY unless the six-argument constructor is used.
     */
    private EventType eventType = EventType.BIRTHDAY;
    private String name;
    private String id;
    private Uri imageUri;
    private String lookupKey;
    private boolean deactivatedFromFilter;
    private GregorianCalendar eventDate;

    public TemporaryEvent(String name, String id, Uri imageUri) {
        this.name = name;
        this.id = id;
        this.imageUri = imageUri;
        this.deactivatedFromFilter = false;
    }

    public TemporaryEvent(String name, String id, Uri imageUri, String lookupKey) {
        this(name, id, imageUri);
        this.lookupKey = lookupKey;
    }

    public TemporaryEvent(String name, String id, Uri imageUri, String lookupKey, GregorianCalendar eventDate) {
        this(name, id, imageUri, lookupKey);
        this.eventDate = eventDate;
    }

    /**
     * The isAnniversary value is never read. Choosing this constructor alone sets the type to
     * ANNIVERSARY, even when false is passed.
     */
    public TemporaryEvent(String name, String id, Uri imageUri, String lookupKey, GregorianCalendar eventDate, boolean isAnniversary) {
        this(name, id, imageUri, lookupKey, eventDate);
        this.eventType = EventType.ANNIVERSARY;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setImageUri(Uri imageUri) {
        this.imageUri = imageUri;
    }

    public String getLookupKey() {
        return lookupKey;
    }

    public boolean isDeactivatedFromFilter() {
        return deactivatedFromFilter;
    }

    public void setEventDate(GregorianCalendar eventDate) {
        this.eventDate = eventDate;
    }

    public GregorianCalendar getEventDate() {
        return eventDate;
    }

    public EventType getEventType() {
        return eventType;
    }
}
