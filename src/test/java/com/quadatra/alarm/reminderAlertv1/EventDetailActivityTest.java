/*
 * Exercises EventDetailActivity with Robolectric. Events are saved through AppTestBase helpers,
 * and the screen is opened with an "eventId" extra and set up. Each interaction is followed by
 * idling the main looper, so posted work and dialogs settle before the assertions. Dialogs are
 * reached through ShadowDialog's latest dialog and toolbar actions through the toolbar's own menu.
 * Stored state is checked through EventDao, or through EventListCache after it is invalidated.
 * Some tests drive the lifecycle by hand with an ActivityController to cover pause, resume and
 * permission results.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.MailHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class EventDetailActivityTest extends AppTestBase {

    /**
     * Runs every task queued on the main looper; clicks and dialog actions post work there, and
     * without this an assertion would still see the old state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the way MainActivity.startEventDetailScreen does. */
    private EventDetailActivity open(Event event) {
        Intent intent = new Intent(app, EventDetailActivity.class).putExtra("eventId", event.getId());
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        // Idling here lets work posted during setup finish before a test touches the screen.
        idle();
        return activity;
    }

    /** Texts of the notes list's tags or of the chips. */
    private static List<String> texts(EventDetailActivity activity, int groupId) {
        // Only TextView children are collected, so other views in the group are skipped and the
        // result is the visible texts in child order.
        ViewGroup group = activity.findViewById(groupId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) group.getChildAt(i)).getText().toString());
            }
        }
        return texts;
    }

    private static void tapToolbar(EventDetailActivity activity, int itemId) {
        // Going through the toolbar's menu, not a shadow click, lets the assertion below also
        // check that the item is visible before it is triggered.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(itemId).isVisible());
        menu.performIdentifierAction(itemId, 0);
        idle();
    }

    /** 1992 is a leap year, so today + 3 days exists in it on every date. */
    @Test
    public void tapInTheListShowsNameAndDate() {
        saveBirthday("Dora", inDays(3, 1992));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        RecyclerView list = main.eventListFragment.getView().findViewById(R.id.event_list_recycler);
        // The click on the row's list_item_wrapper only records a started intent in MainActivity,
        // which is then built into a real detail activity.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.list_item_wrapper).performClick();

        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        idle();

        // The expected age uses the year of the date three days ahead, so near the end of a year
        // it counts toward the year the birthday actually falls in.
        GregorianCalendar next = new GregorianCalendar();
        next.add(Calendar.DATE, 3);
        assertEquals("Dora", ((TextView) activity.findViewById(R.id.tv_event_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_event_short_detail)).getText().toString()
                .startsWith("Turns " + (next.get(Calendar.YEAR) - 1992) + " in 3 days"));
        assertTrue(((TextView) activity.findViewById(R.id.tv_birthday)).getText().toString().endsWith(", 1992"));
    }

    @Test
    public void addedNoteIsStoredAndShownAfterRestart() {
        Event event = saveBirthday("Dora", inDays(3, 1990));
        EventDetailActivity activity = open(event);

        activity.findViewById(R.id.btn_new_note).performClick();
        // The new-note button opens an input MaterialDialog; filling its input and pressing the
        // positive action adds the note.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Book");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_notes).getVisibility());
        // The chip group shows each note followed by one trailing "+" chip.
        assertEquals(Arrays.asList("Book", "+"), texts(activity, R.id.DetailPageChipGroup));

        // Invalidating the cache and opening a fresh screen forces the note to be read back from
        // the database instead of from the first screen's event object.
        EventListCache.instance.invalidate();
        EventDetailActivity restarted = open(event);
        assertEquals(Arrays.asList("Book"), texts(restarted, R.id.list_notes));
        assertEquals(Arrays.asList("Book", "+"), texts(restarted, R.id.DetailPageChipGroup));
    }

    @Test
    public void noteIsEditedThroughItsChipAndDeletedThroughTheList() {
        Event event = saveBirthday("Dora", inDays(3, 1990));
        // Notes are stored as a JSON object whose "content" array holds text and timestamp
        // entries; updateNoteInDatabase persists it before the screen opens.
        event.setNotes("{\"content\":[{\"text\":\"Book\",\"timestamp\":1}]}");
        event.updateNoteInDatabase();
        EventDetailActivity activity = open(event);

        ((ViewGroup) activity.findViewById(R.id.DetailPageChipGroup)).getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Tapping the chip opens a dialog whose positive button leads to a second dialog with an
        // editText field; that newer dialog is the edit form.
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editText)).setText("Scarf");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("Scarf"), texts(activity, R.id.list_notes));
        assertEquals(Arrays.asList("Scarf", "+"), texts(activity, R.id.DetailPageChipGroup));

        ((ViewGroup) activity.findViewById(R.id.list_notes)).getChildAt(1).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        // The list entry's MaterialDialog deletes the note through its negative action, leaving no
        // note texts and only the "+" chip.
        assertEquals(Arrays.asList(), texts(activity, R.id.list_notes));
        assertEquals(Arrays.asList("+"), texts(activity, R.id.DetailPageChipGroup));
        EventListCache.instance.invalidate();
        // After the last note is deleted, the stored notes keep the wrapper object with an empty
        // content array.
        assertEquals("{\"content\":[]}", EventListCache.instance.getEventById(event.getId()).getNotes());
    }

    @Test
    public void toolbarDeleteRemovesTheEvent() {
        EventDetailActivity activity = open(saveBirthday("Dora", inDays(3, 1990)));

        tapToolbar(activity, R.id.toolbar_delete);

        // Deleting finishes the screen and empties the event list, since this was the only saved
        // event.
        assertTrue(activity.isFinishing());
        assertTrue(EventListCache.instance.getAllEventList().isEmpty());
    }

    /** Opened from a notification, MainActivity (and its analytics) may not exist yet. */
    @Test
    public void shareWorksWhenOpenedFromANotification() {
        // Clearing the static analytics field reproduces a launch in which MainActivity never ran;
        // the share action must cope with that.
        MainActivity.analytics = null;
        Event event = saveBirthday("Dora", inDays(0, 1990));
        Intent intent = new Intent(app, EventDetailActivity.class).putExtra("eventId", event.getId()).putExtra("fromNotification", true);
        EventDetailActivity activity = Robolectric.buildActivity(EventDetailActivity.class, intent).setup().get();
        idle();

        tapToolbar(activity, R.id.toolbar_menu);
        // The toolbar menu item opens a dialog holding the share entry; the test only requires
        // that tapping it leaves the screen running.
        ShadowDialog.getLatestDialog().findViewById(R.id.bs_contact_menu_share_contact).performClick();
        idle();

        assertFalse(activity.isFinishing());
    }

    @Test
    public void callDialsTheContactsNumber() {
        Event event = saveBirthday("Dora", inDays(3, 1990));
        // Contact information is a JSON object of phones and mails; updateContactInformation
        // stores it so the opened screen reads it back.
        event.setContactInformation("{\"phones\":[{\"number\":\"+49 170 1234\",\"type\":\"mobile\"}],\"mails\":[]}");
        EventDao.updateContactInformation(event);
        EventDetailActivity activity = open(event);
        // Without clearing, getNextStartedActivity would return that prompt instead of the dial
        // intent.
        shadowOf(activity).clearNextStartedActivities(); // the READ_CONTACTS prompt

        activity.findViewById(R.id.btn_call).performClick();

        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part is the number exactly as stored, with its plus sign and spaces.
        assertEquals("+49 170 1234", dial.getData().getSchemeSpecificPart());
    }

    @Test
    public void mailWithAPictureHandsTheMailAppAContentUri() throws Exception {
        Event event = saveBirthday("Dora", inDays(3, 1990));
        event.setContactInformation("{\"phones\":[],\"mails\":[{\"address\":\"dora@example.org\"}]}");
        EventDetailActivity activity = open(event);
        // The picture sits in the app's private files directory, so the mail app can only be
        // handed it as a content URI, not as a file path.
        File picture = new File(activity.getFilesDir(), "card.png");
        picture.createNewFile();
        shadowOf(activity).clearNextStartedActivities();

        MailHelper.startMailSelection(event, activity, picture.getPath());

        // The started intent wraps the mail intent in EXTRA_INTENT, so the attachment is read from
        // that inner intent.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    /** An event deleted while the screen is paused closes the screen when it resumes. */
    @Test
    public void eventDeletedWhilePausedClosesTheScreenOnResume() {
        Event event = saveBirthday("Dora", inDays(3, 1990));
        ActivityController<EventDetailActivity> screen = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("eventId", event.getId())).setup();
        // The event is deleted between pause and resume, so resuming must notice that its id no
        // longer resolves and finish the screen.
        screen.pause();
        EventDao.deleteEvent(event);

        screen.resume();

        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void freeUsersVipTapOpensThePremiumDialog() {
        Event event = saveBirthday("Dora", inDays(3, 1990));
        EventDetailActivity activity = open(event);

        tapToolbar(activity, R.id.toolbar_vip);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.premium_dialog_title), dialog.getTitleView().getText().toString());
        // For a free user the VIP item shows the premium dialog instead of marking the event as a
        // favorite, so the stored flag stays false.
        assertFalse(EventListCache.instance.getEventById(event.getId()).isFavorite());
    }

    /**
     * A denied READ_CONTACTS is not asked for again when the screen resumes; the relaunching
     * fallback belongs to one-click mode only.
     */
    @Test
    public void deniedContactsAreNotAskedAgainAndRelaunchOnlyInOneClickMode() {
        Event event = saveBirthday("Dora", inDays(3, 1990));
        event.setContactInformation("{\"phones\":[],\"mails\":[]}");
        EventDao.updateContactInformation(event);
        String[] contacts = {Manifest.permission.READ_CONTACTS};
        int[] denied = {PackageManager.PERMISSION_DENIED};

        ActivityController<EventDetailActivity> screen = Robolectric.buildActivity(EventDetailActivity.class,
                new Intent(app, EventDetailActivity.class).putExtra("eventId", event.getId())).setup();
        EventDetailActivity activity = screen.get();
        // The last requested permission is kept by reference, so that assertSame below proves no
        // new request was made after resuming.
        Object asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).clearNextStartedActivities();
        // Delivers a READ_CONTACTS denial under request code 108, the way the system reports a
        // refused prompt.
        activity.onRequestPermissionsResult(108, contacts, denied);
        screen.pause().resume();
        idle();
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        // Outside one-click mode, the denial neither starts another activity nor finishes the
        // screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        // With oneClickCongratulation set, the same denial starts an activity whose intent carries
        // fromNotification true, and the screen finishes.
        Intent oneClick = new Intent(app, EventDetailActivity.class).putExtra("eventId", event.getId())
                .putExtra("oneClickCongratulation", true);
        EventDetailActivity congratulation = Robolectric.buildActivity(EventDetailActivity.class, oneClick).setup().get();
        shadowOf(congratulation).clearNextStartedActivities();
        congratulation.onRequestPermissionsResult(108, contacts, denied);
        assertTrue(shadowOf(congratulation).getNextStartedActivity().getBooleanExtra("fromNotification", false));
        assertTrue(congratulation.isFinishing());
    }
}
