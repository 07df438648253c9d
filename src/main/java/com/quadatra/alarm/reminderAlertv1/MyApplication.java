/*
 * Sets up the process at start: it stores the application and its context in static fields for
 * code that has no Context, opens the database at the app's path, initializes settings and fonts,
 * and adds the status column if it is missing. It also has helpers that delete the contents of the
 * app's data directory, except "lib", recursively.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.app.Application;
import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.quadatra.alarm.reminderAlertv1.database.DatabaseManager;
import com.quadatra.alarm.reminderAlertv1.helper.FontHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import java.io.File;

public class MyApplication extends Application {

    public static Context applicationContext;
    public static MyApplication instance;

    static {
        // Runs once when the class loads, before onCreate, so vector drawables from resources work
        // throughout the app.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled( true );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        applicationContext = getApplicationContext();
        // The database is opened first because the settings setup and the column check run after
        // it.
        initializeDatabaseConnection(applicationContext);

        SettingsManager.instance.initialize();

        FontHelper.initializeFontLibrary();
        // in case of a first time user with this DB, status column is not there yet
        DatabaseManager.addStatusColumnIfNotExists();
    }

    public static void initializeDatabaseConnection(Context context) {
        // The files directory is created first so that it exists before DatabaseManager.init opens
        // the database path.
        context.getFilesDir().mkdirs();
        DatabaseManager.init(DatabaseManager.getDatabasePath(context));
        LH.log("DB INITED");
        LH.log(DatabaseManager.getDatabasePath(context));
        LH.log(context.getDatabasePath(DatabaseManager.getDatabasePath(context)).getPath());
    }

    public void clearApplicationData() {
        File cacheDirectory = getCacheDir();
        // The parent of the cache directory is the app's data directory; every entry in it except
        // "lib" is removed.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String[] fileNames = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteDir(new File(applicationDirectory, fileName));
                }
            }
        }
    }

    /**
     * Deletes depth-first, children before their directory, and returns false at the first child
     * that fails, leaving the rest. A plain file skips the loop and is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
