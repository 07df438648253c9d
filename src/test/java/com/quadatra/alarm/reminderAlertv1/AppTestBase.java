/*
 * Shared setup for the app's Robolectric tests. Before each test it opens a new database, clears
 * the event cache and the premium-discount flag, and registers Picasso's provider. Its helpers
 * build dates relative to today, save birthdays through EventDao and read them back through
 * EventListCache, and poll the main looper for results from the app's worker threads.
 */
package com.quadatra.alarm.reminderAlertv1;

import android.app.Application;
import android.os.Looper;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.database.DatabaseManager;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.PremiumDialog;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.function.BooleanSupplier;

/**
 * Robolectric gives every test a new MyApplication, but the app's own static state outlives it:
 * DatabaseManager opens only its first database. Each test gets its own database again here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshDatabase() {
        app = RuntimeEnvironment.getApplication();
        // Must be cleared before initializeDatabaseConnection, or the previous test's database
        // stays in use.
        DatabaseManager.instance = null;
        MyApplication.initializeDatabaseConnection(app);
        DatabaseManager.addStatusColumnIfNotExists();
        // Drops events cached from the previous test's database.
        EventListCache.instance.invalidate();
        // set by a main screen's discount popup check, and kept until a premium dialog shows
        PremiumDialog.nextTimeWithDiscount = false;
        // Android creates the manifest's providers at process start (Picasso's hands Picasso.get()
        // its context); Robolectric does not.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** A date this many days from today, in the given year. */
    protected static GregorianCalendar inDays(int days, int year) {
        GregorianCalendar date = new GregorianCalendar();
        date.add(Calendar.DATE, days);
        // Only month and day are kept, so a rollover into the next year is replaced: on 30
        // December, inDays(3, 1990) gives 2 January 1990.
        return new GregorianCalendar(year, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    protected Event saveBirthday(String name, GregorianCalendar date) {
        Event event = Event.getBluePrint(name, EventType.BIRTHDAY, date, "", ImageType.NO_IMAGE_SET, false,
                Source.LOCALLY_CREATED, "", "");
        EventDao.saveEventToDatabase(app, event);
        // Invalidated so the cache reloads and includes the new row.
        EventListCache.instance.invalidate();
        for (Event saved : EventListCache.instance.getAllEventList()) {
            // Returns the event as read back from the cache, not the blueprint; with duplicate
            // names the first one in the list wins.
            if (saved.getName().equals(name)) {
                return saved;
            }
        }
        throw new AssertionError(name + " was not saved");
    }

    /** Runs the main looper until work on the app's own worker threads has brought about the condition. */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 rounds with a 20 ms sleep give roughly ten seconds before the timeout.
        for (int i = 0; i < 500; i++) {
            // Idling first lets callbacks that the worker threads posted run before the condition
            // is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }
}
