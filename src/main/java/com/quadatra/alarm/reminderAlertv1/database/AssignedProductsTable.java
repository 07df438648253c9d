/*
 * Names the six columns that link an event (EVENT_ID) to an assigned gift with its id, title,
 * description, preview URL and creation field, so code that builds queries can concatenate the
 * constants instead of literal strings.
 */
package com.quadatra.alarm.reminderAlertv1.database;

/**
 * Columns of the assigned_products table; toString gives the SQL column name, as in EventTable.
 */
public enum AssignedProductsTable {
    EVENT_ID("event_id"),
    GIFT_ID("gift_id"),
    GIFT_TITLE("gift_title"),
    GIFT_DESCRIPTION("gift_description"),
    GIFT_PREVIEW_URL("gift_preview_url"),
    CREATED("created");

    private final String representation;

    AssignedProductsTable(String representation) {
        this.representation = representation;
    }

    @Override
    public String toString() {
        return representation;
    }
}
