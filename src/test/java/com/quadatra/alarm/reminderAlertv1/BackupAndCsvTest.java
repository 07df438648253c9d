/*
 * Exercises backup, restore, CSV import and export, and the imports from other apps, end to end
 * through MainActivity and the screens it starts. startMain opens the main screen. chooseItem
 * calls permissionsGranted with a request code and taps a row of the choice dialog. pickFile
 * answers the file picker with a local file while the screen is stopped. Results are read from
 * state the tests share: the latest toast, the dialogs still showing, the event list reloaded
 * through EventListCache, and files in the cache directory or FileHelper's folder.
 */
package com.quadatra.alarm.reminderAlertv1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.database.DatabaseManager;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.importExport.MainCompetitorImporter;
import com.quadatra.alarm.reminderAlertv1.importExport.UpcomingImporter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Backup and CSV are premium-gated: these start behind the gate, at MainActivity.permissionsGranted. */
public class BackupAndCsvTest extends AppTestBase {

    @Test
    public void backupThenRestoreBringsTheEventsBack() throws Exception {
        // Months are 0-based, so these are 3 May 1990 and 9 July 1991.
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        saveBirthday("Emil", new GregorianCalendar(1991, 6, 9));
        ActivityController<MainActivity> main = startMain();
        chooseItem(main.get(), 107, 0); // create backup
        // A toast ending in .backup marks the finished backup and carries its path.
        waitFor(() -> toast().endsWith(".backup"));
        // Strips everything before the first slash, leaving the path at the end of the toast:
        // 'Saved: /x/y.backup' becomes '/x/y.backup'.
        File backup = new File(toast().replaceAll("^[^/]*", ""));
        // Consumes the share sheet so the next started activity checked below is the one the
        // restore starts.
        waitForShareSheet(main.get());
        for (Event event : EventListCache.instance.getAllEventList()) {
            // Emptying the database leaves the restore as the only way the events can come back.
            EventDao.deleteEvent(event);
        }
        chooseItem(main.get(), 107, 1); // restore backup
        // The picker started for the restore must carry request code 105.
        pickFile(main, 105, backup);
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);

        // A successful restore finishes this main screen and starts a new one, which is built here
        // from that intent.
        assertTrue(main.get().isFinishing());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTitles().contains(app.getString(R.string.backup_success_dialog_title)));
        assertEquals(2, restarted.eventListFragment.eventListAdapter.getItemCount());
        // events() sorts, so the order of the restored rows does not matter.
        assertEquals(Arrays.asList("Dora BIRTHDAY", "Emil BIRTHDAY"), events());
    }

    @Test
    public void restoringAFileThatIsNoBackupReportsItAndClosesTheLoader() throws Exception {
        ActivityController<MainActivity> main = startMain();
        chooseItem(main.get(), 107, 1); // restore backup
        // CSV text in place of a backup archive.
        pickFile(main, 105, write("Name;Date;Type\n"));
        waitFor(() -> shownTitles().contains(app.getString(R.string.backup_error_dialog_title)));

        // shownTitles counts only dialogs still showing, so this checks that the restore's
        // progress dialog was closed.
        assertFalse(shownTitles().contains(app.getString(R.string.backup_restoring_from_backup)));
    }

    @Test
    public void restoringABackupWithoutADatabaseReportsItAndKeepsTheEvents() throws Exception {
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        File zip = new File(app.getCacheDir(), "pictures.backup");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // One empty entry gives an archive that holds no database file.
            out.putNextEntry(new ZipEntry("Birthdays-1/info.txt"));
        }
        ActivityController<MainActivity> main = startMain();
        chooseItem(main.get(), 107, 1); // restore backup
        pickFile(main, 105, zip);
        waitFor(() -> shownTitles().contains(app.getString(R.string.backup_error_dialog_title)));

        // No restart follows the failed restore, and the existing database file and its events
        // stay.
        assertFalse(main.get().isFinishing());
        assertTrue(new File(DatabaseManager.getDatabasePath(app)).exists());
        assertEquals(Arrays.asList("Dora BIRTHDAY"), events());
    }

    /** Imports from other birthday apps read their backup folder, missing here. */
    @Test
    public void importFromAnotherAppWithoutABackupReportsItAndClosesTheLoader() {
        MainActivity main = startMain().get();
        new MainCompetitorImporter(main).startImport();
        // ShadowToast counts every toast of the test, so the first importer's toast makes 1 and
        // the second's 2; each wait ensures that importer is done before the next one starts.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        new UpcomingImporter(main).startImport();
        waitFor(() -> ShadowToast.shownToastCount() == 2);

        assertEquals(app.getString(R.string.Could_not_find_any_backup_file_Please_create_one_f), toast());
        assertFalse(shownTitles().contains(app.getString(R.string.dialog_sync_now)));
    }

    @Test
    public void csvExportWritesOneRowPerEvent() throws Exception {
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        EventDao.saveEventToDatabase(app, Event.getBluePrint("Gina & Hal", EventType.ANNIVERSARY,
                new GregorianCalendar(2010, 5, 20), "", ImageType.NO_IMAGE_SET, false, Source.LOCALLY_CREATED, "", ""));
        // Saved through EventDao directly, so the cache must be invalidated before the main screen
        // reads it.
        EventListCache.instance.invalidate();
        MainActivity main = startMain().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_to_friends));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The negative button of the dialog that the menu item opened makes main start the
        // activity whose intent is taken here.
        ShareBirthdaysWithFriendsActivity share = Robolectric.buildActivity(ShareBirthdaysWithFriendsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Checks every event before sending, so both rows are exported.
        share.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_check_uncheck_all));
        share.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_send));
        waitFor(() -> toast().contains(".csv"));
        waitForShareSheet(share);

        // Pulls the file name out of the toast text, so 'Saved Birthdays_1.csv to ...' gives
        // 'Birthdays_1.csv', resolved in FileHelper's folder.
        File csv = new File(FileHelper.getBirthdaysFolderPath(), toast().replaceAll(".*(Birthdays_\\S*\\.csv).*", "$1"));
        // A header row, then one row per event with ISO dates: the 0-based month 4 of 1990 becomes
        // 1990-05-03.
        assertEquals(Arrays.asList("Name;Date;Type", "Dora;1990-05-03;Birthday", "Gina & Hal;2010-06-20;Anniversary"),
                Files.readAllLines(csv.toPath()));
    }

    @Test
    public void csvImportAddsNewRowsAndSkipsADuplicate() throws Exception {
        saveBirthday("Dora", new GregorianCalendar(1990, 4, 3));
        ActivityController<MainActivity> main = startMain();
        chooseItem(main.get(), 106, 0); // import from Excel
        // The Dora row matches the saved event and is skipped; Fritz's type x still yields a
        // birthday, and lowercase anniversary is accepted, as the assertion below shows.
        pickFile(main, 101, write("Name;Date;Type\nDora;1990-05-03;Birthday\nFritz;1985-02-11;x\nGina & Hal;2010-06-20;anniversary\n"));
        // Three rows in the adapter means both the import and the list refresh are done.
        waitFor(() -> main.get().eventListFragment.eventListAdapter.getItemCount() == 3);

        assertTrue(shownTitles().contains(app.getString(R.string.excel_import_success_title)));
        assertEquals(Arrays.asList("Dora BIRTHDAY", "Fritz BIRTHDAY", "Gina & Hal ANNIVERSARY"), events());
    }

    @Test
    public void importCsvActivityImportsAViewedFileAndOpensTheMainScreen() throws Exception {
        // Commas work as separators here, where the other CSV tests use semicolons.
        ImportCSVActivity screen = view(write("Name,Date,Type\nFritz,1985-02-11,Birthday\n"));

        assertEquals(Arrays.asList("Fritz BIRTHDAY"), events());
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importCsvActivityReportsAnUnreadableFileAndDoesNotHang() throws Exception {
        // The file is never written, so reading it fails.
        ImportCSVActivity screen = view(new File(app.getCacheDir(), "gone.csv"));

        assertEquals(app.getString(R.string.excel_import_file_not_found), toast());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private ActivityController<MainActivity> startMain() {
        // setup() runs create, start and resume; idling then runs what they posted.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        drainStartedActivities(main.get()); // e.g. the first-launch tutorial
        return main;
    }

    /** The storage permission counts as granted (API 30+): requestCode's choice dialog opens. */
    private static void chooseItem(MainActivity main, int requestCode, int item) {
        main.permissionsGranted(requestCode);
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the row view at that position, passing the position as its id too.
        items.performItemClick(items.getChildAt(item), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "Pick file" in the explaining dialog; the system picker returns the file to the stopped screen. */
    private static void pickFile(ActivityController<MainActivity> main, int requestCode, File file) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker is started for a result; its request code and GET_CONTENT action are checked
        // before the result is sent.
        IntentForResult picker = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Drains everything else started, so later lookups see only new activities.
        drainStartedActivities(main.get());
        main.pause().stop();
        // The result reaches the stopped screen, then restart and resume let it continue as after
        // a real picker.
        shadowOf(main.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        main.restart().resume();
    }

    /** Another app views a CSV file; the screen's loader closes when the import reports back. */
    private ImportCSVActivity view(File file) throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/csv");
        // Proves that the manifest routes a VIEW of text/csv to ImportCSVActivity.
        assertEquals(ImportCSVActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        ImportCSVActivity screen = Robolectric.buildActivity(ImportCSVActivity.class, intent).setup().get();
        // The first dialog shown is taken as the loader, and the wait ends when it is hidden.
        waitFor(() -> !ShadowDialog.getShownDialogs().get(0).isShowing());
        // Advancing the main looper's clock by 4 s runs delayed posts, such as the start of the
        // main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // then the main screen opens
        return screen;
    }

    /**
     * The share sheet follows the export's toast from its thread, which must end in this test. It
     * opens only when FileHelper's folder (fixed by the first test that used it) is this test's,
     * so its absence is not a failure here.
     */
    private static void waitForShareSheet(Activity activity) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        drainStartedActivities(activity);
    }

    private static void drainStartedActivities(Activity activity) {
        // Each call pops one queued intent; the empty loop bodies repeat until both queues are
        // empty.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
        while (shadowOf(activity).getNextStartedActivityForResult() != null) { }
    }

    private File write(String content) throws Exception {
        // Always the same file in the cache directory, overwritten on each call.
        File file = new File(app.getCacheDir(), "birthdays.csv");
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text null, so endsWith and contains never
        // get a null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static List<String> events() {
        // Reloads from the database, then sorts the 'name TYPE' strings so comparisons ignore the
        // stored order.
        EventListCache.instance.invalidate();
        List<String> events = new ArrayList<>();
        for (Event event : EventListCache.instance.getAllEventList()) {
            events.add(event.getName() + " " + event.getEventType());
        }
        events.sort(null);
        return events;
    }

    private static List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only MaterialDialogs that are still showing count; AlertDialogs and dismissed
            // dialogs are left out.
            if (dialog instanceof MaterialDialog && dialog.isShowing()) {
                titles.add(((MaterialDialog) dialog).getTitleView().getText().toString());
            }
        }
        return titles;
    }
}
