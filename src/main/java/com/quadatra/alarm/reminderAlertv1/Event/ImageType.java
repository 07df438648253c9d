/*
 * Gives image kinds a numeric id for storage, with unknown ids read as no image.
 */
package com.quadatra.alarm.reminderAlertv1.Event;

/**
 * The id is stored in the image_type column, whose default 0 means no image.
 */
public enum ImageType {
    NO_IMAGE_SET,
    CUSTOM_IMAGE,
    IMPORTED_FROM_PHONEBOOK,
    FACEBOOK_IMAGE;

    public int getId() {
        return ordinal();
    }

    /**
     * Out-of-range ids, e.g. -1 or 4, give NO_IMAGE_SET instead of throwing.
     */
    public static ImageType getFromId(int id) {
        return id >= 0 && id < values().length ? values()[id] : NO_IMAGE_SET;
    }
}
