/*
 * Exercises the event list tab of MainActivity with birthdays saved before the activity starts:
 * ordering by next occurrence, the past-birthdays mode, multi-select delete, and the add menu. The
 * helpers read rows only through getChildAt, so the tall 360x1400 dp screen set by @Config keeps
 * every saved row laid out as a child. start() builds the activity and idles so the list is bound.
 * It also clears started activities so later checks see only what the test triggers.
 */
package com.quadatra.alarm.reminderAlertv1.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionMenu;
import com.quadatra.alarm.reminderAlertv1.AppTestBase;
import com.quadatra.alarm.reminderAlertv1.CreateEventActivity;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The Birthdays tab of MainActivity (J1, J5): list, past-birthdays mode, selection, add button. */
@Config(qualifiers = "w360dp-h1400dp")
public class EventListFragmentTest extends AppTestBase {

    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearNextStartedActivities();
        return activity;
    }

    private static RecyclerView list(MainActivity activity) {
        // Reaches the list through the activity's eventListFragment field, so the fragment's view
        // must already be created.
        return activity.eventListFragment.getView().findViewById(R.id.event_list_recycler);
    }

    /**
     * Collects the text of view textId from each laid-out row in child order, which is the
     * on-screen order from top to bottom.
     */
    private static List<String> shown(MainActivity activity, int textId) {
        List<String> texts = new ArrayList<>();
        RecyclerView list = list(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void tapRow(MainActivity activity, int row, boolean longPress) {
        View wrapper = list(activity).getChildAt(row).findViewById(R.id.list_item_wrapper);
        if (longPress) { // held until the long press fires, then lifted
            // The down event at (1,1) starts the press. Idling one second runs the pending
            // long-press callback, and the up event at time 1000 ends the gesture.
            wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            wrapper.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
        } else {
            wrapper.performClick();
        }
        // Idling lets the click or selection handlers update the list before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listIsOrderedByNextOccurrence() {
        // This birthday was five days ago, so its next occurrence is about 360 days away. The
        // order becomes Soon (3 days), Later (40), Past (about 360).
        saveBirthday("Past", inDays(-5, 1984));
        saveBirthday("Later", inDays(40, 1980));
        saveBirthday("Soon", inDays(3, 1990));

        assertEquals(List.of("Soon", "Later", "Past"), shown(start(), R.id.tv_event_name));
    }

    @Test
    public void pastBirthdaysModeShowsTheLastDaysFirst() {
        saveBirthday("Soon", inDays(3, 1990));
        saveBirthday("Past", inDays(-5, 1984));
        // Set before start() so the list reads the mode when it is first built.
        SettingsManager.instance.setPref(SettingsManager.Settings.PAST_BIRTHDAYS, true);

        MainActivity activity = start();

        assertEquals(List.of("Past", "Soon"), shown(activity, R.id.tv_event_name));
        // The first row's remaining-days text must be the "days ago" string formatted with 5,
        // matching inDays(-5).
        assertEquals(activity.getString(R.string.x_days_ago, 5), shown(activity, R.id.tv_event_remaining_days).get(0));
    }

    @Test
    public void selectionDeleteRemovesTheChosenEventsOnly() {
        saveBirthday("Anna", inDays(1, 1990));
        saveBirthday("Bert", inDays(2, 1990));
        saveBirthday("Cleo", inDays(3, 1990));
        MainActivity activity = start();

        // A long press on row 0 (Anna) turns selection mode on, and a plain tap on row 2 (Cleo)
        // adds it, leaving Bert unselected.
        tapRow(activity, 0, true);
        tapRow(activity, 2, false);
        // Deleting asks for confirmation in a MaterialDialog, and its positive button carries out
        // the delete.
        activity.findViewById(R.id.toolbar_dummy_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.isSelectionModeOn());
        assertEquals(List.of("Bert"), shown(activity, R.id.tv_event_name));
        // Invalidating makes the cache reload, so the count of 1 shows the delete was stored and
        // not only removed from the adapter.
        EventListCache.instance.invalidate();
        assertEquals(1, EventListCache.instance.getAllEventList().size());
    }

    @Test
    public void addButtonStartsCreateEventActivityWithTheType() {
        MainActivity activity = start();
        FloatingActionMenu addButton = activity.findViewById(R.id.event_list_add_button);
        // The loop clicks the first child that has no id; the menu entries all carry ids. Idling
        // one second lets the menu finish opening before isOpened is checked.
        for (int i = 0; i < addButton.getChildCount(); i++) {
            if (addButton.getChildAt(i).getId() == View.NO_ID) {
                addButton.getChildAt(i).performClick(); // the menu button itself
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(addButton.isOpened());

        activity.findViewById(R.id.event_list_add_anniversary).performClick();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CreateEventActivity.class.getName(), started.getComponent().getClassName());
        // The type travels as the "eventToCreateType" int extra; the -1 default would fail this
        // check if the extra were missing.
        assertEquals(EventType.ANNIVERSARY.getId(), started.getIntExtra("eventToCreateType", -1));
    }
}
