/*
 * Runs a parameterised SQL statement through DatabaseManager, optionally refreshing widgets
 * afterwards.
 */
package com.quadatra.alarm.reminderAlertv1.database;

import android.database.Cursor;

import com.quadatra.alarm.reminderAlertv1.widgets.WidgetManager;

public class BasisDao {
    public static void executeUpdate(String statement, boolean updateWidget, String... parameters) {
        Cursor cursor = DatabaseManager.executeRawQuery(statement, parameters);
        // Moving the cursor makes rawQuery actually execute the statement before closing.
        cursor.moveToFirst();
        cursor.close();

        if (updateWidget) {
            WidgetManager.updateWidgets();
        }
    }
}
