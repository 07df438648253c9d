/*
 * Drives event creation through the screens. The main screen's add menu starts
 * CreateEventActivity, whose date field starts AddBirthdayActivity for a result, and saving stores
 * the event, which the list and EventDao then show. Intents are taken from Robolectric's
 * started-activity queues, and the next screen is built from them by hand while the caller is
 * stopped. pickDate is package-visible so other tests in the package can fill in a date the same
 * way.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.github.clans.fab.FloatingActionButton;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

/** J2: add button → CreateEventActivity, date through AddBirthdayActivity, save, listed. */
public class CreateEventActivityTest extends AppTestBase {

    @Test
    public void addingABirthdayAndAnAnniversaryListsBoth() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        addEvent(main, R.id.event_list_add_birthday, "Dora");
        addEvent(main, R.id.event_list_add_anniversary, "Wedding");

        assertFalse(main.get().isFinishing());
        RecyclerView list = main.get().findViewById(R.id.event_list_recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        // Each saved event must carry the type of the menu entry it was added from.
        for (Event event : EventDao.getEventsSortedFromDatabase(null)) {
            assertEquals(event.getName().equals("Dora") ? EventType.BIRTHDAY : EventType.ANNIVERSARY, event.getEventType());
        }
    }

    /** Opens the add menu, picks the entry, fills in the form and saves, with MainActivity stopped meanwhile. */
    private void addEvent(ActivityController<MainActivity> main, int menuEntryId, String name) {
        ViewGroup menu = main.get().findViewById(R.id.event_list_add_button);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The menu's own toggle is told apart from the entries by having no id.
            if (menu.getChildAt(i) instanceof FloatingActionButton && menu.getChildAt(i).getId() == View.NO_ID) {
                menu.getChildAt(i).performClick(); // the menu's own button
            }
        }
        main.get().findViewById(menuEntryId).performClick();
        // Robolectric only queues the intent, so the form is built from it by hand.
        Intent createIntent = shadowOf(main.get()).getNextStartedActivity();
        // The main screen is stopped while the form runs, as when the form covers it.
        main.pause().stop();
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, createIntent).setup().get();
        ((EditText) create.findViewById(R.id.edit_text_contact_name)).setText(name);
        // Month first: 03, 05, 1990 is 5 March 1990.
        pickDate(create, "03", "05", "1990");
        create.findViewById(R.id.btn_save_event).performClick();
        // Finishing shows that the save was accepted.
        assertTrue(create.isFinishing());
        main.restart().start().resume();
        // Restarting and idling lets the main screen reload its list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the form's date field, enters the date in AddBirthdayActivity and hands its result back. */
    static void pickDate(Activity form, String month, String day, String year) {
        form.findViewById(R.id.edit_text_contact_birthday).performClick();
        Intent dateIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        AddBirthdayActivity add = enterDate(dateIntent, month, day, year);
        // Hands AddBirthdayActivity's result code and intent back to the form, as the system
        // would.
        shadowOf(form).receiveResult(dateIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /** Robolectric's locale is en_US, where the month comes first. */
    private static AddBirthdayActivity enterDate(Intent intent, String month, String day, String year) {
        // The intent may be null, since the tests below start the screen without one.
        AddBirthdayActivity add = Robolectric.buildActivity(AddBirthdayActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.edit_value_1)).setText(month);
        ((EditText) add.findViewById(R.id.edit_value_2)).setText(day);
        ((EditText) add.findViewById(R.id.edit_year)).setText(year);
        shadowOf(add).clickMenuItem(R.id.toolbar_save);
        return add;
    }

    @Test
    public void addBirthdayActivityReturnsTheEnteredDateAndYear9999WithoutAYear() {
        AddBirthdayActivity add = enterDate(null, "03", "05", "1990");
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Month 03 becomes index 2 in GregorianCalendar's 0-based months.
        assertEquals(new GregorianCalendar(1990, 2, 5), shadowOf(add).getResultIntent().getSerializableExtra("date"));
        add = enterDate(null, "03", "05", "");
        // An empty year comes back as year 9999.
        assertEquals(new GregorianCalendar(9999, 2, 5), shadowOf(add).getResultIntent().getSerializableExtra("date"));
        // month 13 is refused: the screen stays open with no result
        add = enterDate(null, "13", "05", "1990");
        assertFalse(add.isFinishing());
        // RESULT_CANCELED is the result code when none was set.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }

    @Test
    public void withoutYearSavesNoYear() {
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.edit_text_contact_name)).setText("Dora");
        pickDate(create, "03", "05", "1990");
        ((CheckBox) create.findViewById(R.id.checkBox_without_year)).setChecked(true);
        create.findViewById(R.id.btn_save_event).performClick();

        // get(0) is the only event saved in this test.
        assertTrue(EventDao.getEventsSortedFromDatabase(null).get(0).hasNoYear());
    }

    @Test
    public void anEmptyNameIsRefused() {
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class).setup().get();
        // Only the name is left empty; the date is filled in.
        pickDate(create, "03", "05", "1990");
        create.findViewById(R.id.btn_save_event).performClick();

        assertFalse(create.isFinishing());
        // The refusal shows a dialog instead of finishing.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(EventDao.getEventsSortedFromDatabase(null).isEmpty());
    }
}
