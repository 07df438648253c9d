/*
 * Drives MainActivity under Robolectric against events saved beforehand, covering the start tab,
 * search, cancelling the file picker, the one-time destination extra and the avatar move at start.
 * Each test builds the activity with setup(), which takes it through create, start and resume. It
 * then idles the main looper so posted work such as list loading and dialog display has run before
 * views are inspected. searchField digs the text field out of the nested search view, and
 * shownFragment reads whichever fragment currently fills the content frame.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.fragments.CardFragment;
import com.quadatra.alarm.reminderAlertv1.fragments.EventListFragment;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.GregorianCalendar;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTheBirthdaysTabWithTheSavedEvents() {
        // GregorianCalendar months start at zero, so this date is 3 May 1990.
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        saveBirthday("Emil", new GregorianCalendar(1991, 6, 9));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without this idle the list adapter may not yet hold the saved events.
        shadowOf(Looper.getMainLooper()).idle();

        BottomNavigationView bottomNavigation = activity.findViewById(R.id.bottom_navigation);
        assertEquals(R.id.navigation_birthdays, bottomNavigation.getSelectedItemId());
        EventListFragment list = activity.eventListFragment;
        assertTrue(list.isVisible());
        RecyclerView recyclerView = list.getView().findViewById(R.id.event_list_recycler);
        // The adapter holds exactly the two events saved before start.
        assertEquals(2, recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void searchFindsAnEventByPartOfItsNameAndOpensIt() {
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        // The id is kept to compare with the extra carried by the detail intent.
        int emil = saveBirthday("Emilia", new GregorianCalendar(1991, 6, 9)).getId();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        // The query is upper case and taken from the middle of the name, so the match ignores case
        // and position; the other name has no such substring and is filtered out.
        searchField(activity.findViewById(R.id.search_view)).setText("MIL");
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView results = activity.findViewById(R.id.search_result_list);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result_layout).getVisibility());
        // Child count is the number of rows laid out, so exactly one result.
        assertEquals(1, results.getChildCount());
        assertEquals("Emilia", ((TextView) results.getChildAt(0).findViewById(R.id.tv_event_name)).getText().toString());
        // Activities started earlier are dropped so the next one read is the one this click
        // starts.
        shadowOf(app).clearNextStartedActivities();
        results.getChildAt(0).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(EventDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(emil, detail.getIntExtra("eventId", -1));
    }

    @Test
    public void searchOpenedWithNothingTypedListsTheCurrentEvents() {
        Event dora = saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        saveBirthday("Emil", new GregorianCalendar(1991, 6, 9));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // These changes go straight to the database after start, so the empty search must read
        // current data: the deleted event is absent and the one saved later appears.
        EventDao.deleteEvent(dora);
        saveBirthday("Fritz", new GregorianCalendar(1985, 1, 11));

        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView results = activity.findViewById(R.id.search_result_list);
        assertEquals(2, results.getChildCount());
        assertEquals("Emil", ((TextView) results.getChildAt(0).findViewById(R.id.tv_event_name)).getText().toString());
        assertEquals("Fritz", ((TextView) results.getChildAt(1).findViewById(R.id.tv_event_name)).getText().toString());
    }

    /**
     * Depth-first search for the first EditText at or below the view; the loop condition ends at
     * once for views that are not groups, and null comes back when none exists.
     */
    private static EditText searchField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText field = searchField(((ViewGroup) view).getChildAt(i));
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    /** CSV import (113 → picker 101) and restore (115 → picker 105), as the premium gate leads on. */
    @Test
    public void cancellingTheFilePickerLeavesTheAppRunning() {
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Both gates run on one activity, so the second pass also shows the first cancellation
        // left it usable.
        for (int gateCode : new int[]{113, 115}) {
            activity.permissionsGranted(gateCode);
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());

            // A cancelled result with an empty intent carries no file, which the activity must
            // handle without finishing or touching the saved event.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, new Intent());
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(activity.isFinishing());
        // The single event saved before start is still listed.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.event_list_recycler)).getAdapter().getItemCount());
    }

    /** A "destination" opens its tab once, not again on every later resume. */
    @Test
    public void destinationCardsOpensTheCardsTabOnlyOnce() {
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        Intent intent = new Intent(app, MainActivity.class).putExtra("destination", "cards");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        // The extra's value selects the cards tab on first start.
        assertTrue(shownFragment(activity) instanceof CardFragment);

        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.navigation_birthdays);
        // A full pause-to-resume cycle runs start and resume again with the same intent; the list
        // tab staying shown proves the extra is not acted on twice.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shownFragment(activity) instanceof EventListFragment);
    }

    /** At start, avatars in the old shared folder move to the app's folder; one whose file is gone keeps its path. */
    @Test
    public void startKeepsThePathOfAnOldAvatarThatCannotBeMoved() {
        Event dora = saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        // No file is created at this path, so moving it cannot succeed.
        String oldPath = FileHelper.oldFolderPath + "/dora.jpg";
        dora.setImagePath(oldPath);
        dora.updateImagePathInDatabase();
        // Dropping the cached list makes the start read the changed path from the database.
        EventListCache.instance.invalidate();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The loader is picked out by its title among all dialogs shown; get() fails the test if
        // it never appeared.
        MaterialDialog loader = (MaterialDialog) ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof MaterialDialog
                && ((MaterialDialog) dialog).getTitleView().getText().toString().equals(app.getString(R.string.loader_moving_avatars))).findFirst().get();
        // Its dismissal marks the end of the move pass at start.
        waitFor(() -> !loader.isShowing());

        // Invalidated again so the path is reread from the database rather than from a list cached
        // during the move.
        EventListCache.instance.invalidate();
        assertEquals(oldPath, EventListCache.instance.getAllEventList().get(0).getImagePath());
    }

    /**
     * Fragment now attached to the content frame, or null if there is none.
     */
    private static Fragment shownFragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
