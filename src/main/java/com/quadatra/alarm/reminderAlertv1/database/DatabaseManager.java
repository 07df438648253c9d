/*
 * Holds the app's single SQLite connection and offers static helpers that run queries, inserts,
 * deletes and schema changes on it. init opens or creates the database file once, turns off
 * write-ahead logging, and creates the events and assigned_products tables when they are missing.
 * Every static helper dereferences instance, so init must run first. addStatusColumnIfNotExists
 * upgrades an older events table in place.
 */
package com.quadatra.alarm.reminderAlertv1.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {
    /**
     * Set once by init; later init calls keep the first connection, even when given a different
     * path.
     */
    public static DatabaseManager instance;
    private SQLiteDatabase database = null;
    public static final String DATABASE_NAME = "birthdays_database";
    /**
     * Expected number of tables; createTablesIfNotExist compares this value plus one with the
     * count in sqlite_master.
     */
    public static final int tableAmount = 3;
    
    public static final String EVENTS = "events";
    public static final String ASSIGNED_PRODUCTS = "assigned_products";

    private DatabaseManager() {

    }

    public static void init(String path) {
        if (instance == null) {
            instance = new DatabaseManager();
            instance.database = SQLiteDatabase.openOrCreateDatabase(path, null);
            instance.database.disableWriteAheadLogging();
            instance.createTablesIfNotExist();
        }
    }

    public static Cursor executeSelect(String query) {
        return instance.database.rawQuery(query, null);
    }

    /**
     * parameters fill the ? placeholders in order and may be null when there are none.
     */
    public static Cursor executeRawQuery(String query, String[] parameters) {
        return instance.database.rawQuery(query, parameters);
    }

    public static void executeUpdate(String update) {
        instance.database.execSQL(update);
    }

    public static void executeInsert(String table, ContentValues values) {
        instance.database.insert(table, null, values);
    }

    public static void executeDelete(String table, String whereClause) {
        instance.database.delete(table, whereClause, null);
    }

    /**
     * Adds the STATUS column to an events table created without it; existing rows receive the
     * default value 1.
     */
    public static void addStatusColumnIfNotExists() {
        // One row is enough, because the cursor's column names come from the table schema even
        // when the table is empty.
        String query = "SELECT * FROM " + EVENTS + " LIMIT 1";
        Cursor cursor = executeSelect(query);
        cursor.moveToFirst();

        // -1 if column does not exist
        if (cursor.getColumnIndex(EventTable.STATUS.toString()) == -1) {
            query = "ALTER TABLE " + EVENTS + " ADD COLUMN "+ EventTable.STATUS + " INTEGER DEFAULT 1";
            // rawQuery runs the ALTER only once the cursor is moved, which is why moveToFirst
            // comes before close.
            Cursor alterCursor = executeRawQuery(query, null);
            alterCursor.moveToFirst();
            alterCursor.close();
        }
        cursor.close();
    }

    private void createTablesIfNotExist() {
        Cursor cursor = executeSelect("SELECT name FROM sqlite_master WHERE type = \"table\"");
        // When the table count in sqlite_master differs from tableAmount plus one,
        // android_metadata is dropped and recreated with a single locale row; with 3 expected
        // tables, a count of 4 leaves it alone.
        if (tableAmount+1 != cursor.getCount()) {
            database.execSQL("DROP TABLE IF EXISTS android_metadata;");
            database.execSQL("CREATE TABLE android_metadata (locale TEXT);");
            database.execSQL("INSERT INTO android_metadata VALUES('de_DE');");
        }
        cursor.close();

        Cursor eventsTableCursor = executeSelect("SELECT name FROM sqlite_master WHERE name = \"" + EVENTS + "\"");
        // An empty result puts the cursor after the last row, and that is how a missing table is
        // detected.
        eventsTableCursor.moveToFirst();
        if (eventsTableCursor.isAfterLast()) {
            // STATUS is part of this create statement, so on a new database
            // addStatusColumnIfNotExists finds the column and changes nothing.
            String query = "CREATE TABLE " +
                    EVENTS + " (" +
                    EventTable.ID.toString() + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    EventTable.NAME.toString() + " VARCHAR NOT NULL, " +
                    EventTable.EVENT_TYPE.toString() + " INTEGER DEFAULT 0, " +
                    EventTable.DATE.toString() + " VARCHAR NOT NULL, " +
                    EventTable.DATE_UNIFORMED.toString() + " VARCHAR NOT NULL, " +
                    EventTable.IMAGE_PATH.toString() + " VARCHAR, " +
                    EventTable.IMAGE_TYPE.toString() + " INTEGER DEFAULT 0, " +
                    EventTable.NOTE.toString() + " VARCHAR, " +
                    EventTable.FAVORITE.toString() + " INTEGER DEFAULT 0, " +
                    EventTable.SOURCE.toString() + " INTEGER NOT NULL, " +
                    EventTable.SOURCE_ID.toString() + " VARCHAR, " +
                    EventTable.CONTACT_INFORMATION.toString() + " VARCHAR, " +
                    EventTable.STAR_SIGN.toString() + " INTEGER DEFAULT 0, " +
                    EventTable.STATUS.toString() + " INTEGER DEFAULT 1" +
                    ")";
            database.execSQL(query);
        }
        eventsTableCursor.close();

        Cursor amazonCursor = executeSelect("SELECT name FROM sqlite_master WHERE name = \"" + ASSIGNED_PRODUCTS + "\"");
        amazonCursor.moveToFirst();
        if ( amazonCursor.isAfterLast() ) {
            // The composite key on event and gift id allows each gift at most once per event, and
            // SQLite fills CREATED on insert.
            String query = "CREATE TABLE " +
                    ASSIGNED_PRODUCTS + " (" +
                    AssignedProductsTable.EVENT_ID.toString() + " INTEGER NOT NULL, " +
                    AssignedProductsTable.GIFT_ID.toString() + " INTEGER NOT NULL, " +
                    AssignedProductsTable.GIFT_TITLE.toString() + " VARCHAR NOT NULL, " +
                    AssignedProductsTable.GIFT_DESCRIPTION.toString() + " VARCHAR NOT NULL, " +
                    AssignedProductsTable.GIFT_PREVIEW_URL.toString() + " VARCHAR NOT NULL, " +
                    AssignedProductsTable.CREATED.toString() + " DATETIME DEFAULT CURRENT_TIMESTAMP," +
                    " PRIMARY KEY (" + AssignedProductsTable.EVENT_ID.toString() + ", " + AssignedProductsTable.GIFT_ID.toString() + ")" + ")";
            database.execSQL(query);
        }
        amazonCursor.close();
    }

    public static String getDatabasePath(Context context) {
        // Builds <filesDir>/birthdays_database.sqlite, the path that is passed to init.
        return context.getFilesDir().toString() + "/" + DATABASE_NAME + ".sqlite";
    }
}
