package com.quadatra.alarm.reminderAlertv1;

import android.app.Application;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.database.DatabaseManager;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.GregorianCalendar;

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
        DatabaseManager.instance = null;
        MyApplication.initializeDatabaseConnection(app);
        DatabaseManager.addStatusColumnIfNotExists();
        EventListCache.instance.invalidate();
        // Android creates the manifest's providers before the app starts, Robolectric does not:
        // Picasso.get() takes its context from this one.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** A date this many days from today, in the given year. */
    protected static GregorianCalendar inDays(int days, int year) {
        GregorianCalendar date = new GregorianCalendar();
        date.add(Calendar.DATE, days);
        return new GregorianCalendar(year, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    protected Event saveBirthday(String name, GregorianCalendar date) {
        Event event = Event.getBluePrint(name, EventType.BIRTHDAY, date, "", ImageType.NO_IMAGE_SET, false,
                Source.LOCALLY_CREATED, "", "");
        EventDao.saveEventToDatabase(app, event);
        EventListCache.instance.invalidate();
        for (Event saved : EventListCache.instance.getAllEventList()) {
            if (saved.getName().equals(name)) {
                return saved;
            }
        }
        throw new AssertionError(name + " was not saved");
    }
}
