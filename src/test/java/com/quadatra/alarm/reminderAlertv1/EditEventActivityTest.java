package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.GregorianCalendar;

/** J3: detail screen → EditEventActivity; the changes are saved. */
public class EditEventActivityTest extends AppTestBase {

    @Test
    public void editingRenamesTheEventAndMovesItsDate() {
        Event dora = saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        EventDetailActivity detail = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("eventId", dora.getId())).setup().get();
        shadowOf(detail).clickMenuItem(R.id.toolbar_edit);

        EditEventActivity edit = Robolectric.buildActivity(EditEventActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.edit_text_contact_name)).setText("Dorothea");
        CreateEventActivityTest.pickDate(edit, "07", "09", "1991");
        edit.findViewById(R.id.btn_save_event).performClick();

        assertTrue(edit.isFinishing());
        Event edited = EventDao.getEventById(dora.getId());
        assertEquals("Dorothea", edited.getName());
        assertEquals(new GregorianCalendar(1991, 6, 9), edited.getDate());
    }
}
