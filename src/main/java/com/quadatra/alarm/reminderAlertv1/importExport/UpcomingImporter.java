/*
 * Restores birthdays from the newest file in the "Upcoming" folder under FileHelper.storagePath.
 * startImport shows a loader, then reads and imports the file on a background thread. It switches
 * back to the UI thread to refresh MainActivity and dismiss the loader. The fbContactFound flag,
 * set while lines are parsed, decides whether the user sees a plain success toast or a dialog
 * saying some entries were not imported. Any exception while finding or opening the file ends in a
 * "no backup found" toast.
 */
package com.quadatra.alarm.reminderAlertv1.importExport;

import android.app.Activity;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class UpcomingImporter {

    private Activity activity;
    private MaterialDialog loader;
    /**
     * Written on the worker thread in importLine and read later in the UI-thread callback. It is
     * never reset, so once true it stays true for later imports on the same instance.
     */
    private boolean fbContactFound = false;

    public UpcomingImporter(Activity activity) {
        this.activity = activity;
    }

    public void startImport() {
        // The loader is created before the thread starts. Both the success and failure callbacks
        // dismiss it.
        loader = DialogHelper.showLoader(activity.getString(R.string.dialog_sync_now), activity);

        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            // If this or the file read throws, control skips the success callback
                            // and goes to the catch below.
                            File backupFile = getBackupFile();
                            importBirthdays(backupFile);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)activity).otherAppImported();
                                    loader.dismiss();
                                    if (!fbContactFound) {
                                        Toast.makeText(activity, activity.getString(R.string.dialog_phone_book_synced_title), Toast.LENGTH_LONG).show();
                                    } else {
                                        DialogHelper.showMessageDialog(activity, R.string.Facebook_contacts, R.string.Facebook_birthdays_have_not_been_imported_Please_a, R.string.dialog_okay);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            // Reached for any exception, such as a missing folder, an empty folder
                            // or an unreadable file. All of these are reported to the user as no
                            // backup found.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loader.dismiss();
                                    showNoBackupsFound();
                                }
                            });
                        }
                    }
                }
        ).start();
    }

    /**
     * Returns the file with the greatest lastModified. A tie keeps the one listed first, because
     * only a strictly newer file replaces the current choice.
     */
    private File getBackupFile() {
        File dir = new File(FileHelper.storagePath + "/Upcoming");
        File[] files = dir.listFiles();
        // A missing folder makes listFiles return null, and an empty one has no index 0. Either
        // way this throws, and startImport catches it.
        File file = files[0];
        for (File inFile : files) {
            if (inFile.lastModified() > file.lastModified()) {
                file = inFile;
            }
        }
        LH.log("take file " + file.getPath());
        return file;
    }

    private boolean importBirthdays(File file) throws IOException {
        FileReader fileReader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        String line;

        while ((line = bufferedReader.readLine()) != null) {
            try {
                // Each line's exception is swallowed, so one malformed line is skipped and the
                // rest are still imported.
                importLine(line);
            } catch (Exception e) {
            }
        }

        fileReader.close();
        bufferedReader.close();

        return true;
    }

    private void importLine(String line) {
        // Importable lines begin with a slash. For example, "/<date>/Anna" splits into ["",
        // "<date>", "Anna"], with the date at index 1 and the name at index 2.
        String lineArray[] = line.split("/");

        if (lineArray[0].equals("")) {
            Event event = Event.getBluePrint(Helper.escapeString(lineArray[2]), EventType.BIRTHDAY, Helper.readSimpleDate(lineArray[1]), "", ImageType.NO_IMAGE_SET, false, Source.LOCALLY_CREATED, "", "");
            // Skips entries whose name and date already exist in the database, so running the
            // import twice does not create duplicates.
            if (!EventDao.eventWithNameAndDateExists(event.getName(), event.getDate())) {
                LH.log("not exists");
                EventDao.saveEventToDatabase(activity.getApplicationContext(), event);
            }
        } else {
            // Lines that don't start with a slash are not imported. They only set the flag that
            // triggers the explanatory dialog.
            fbContactFound = true;
        }
    }

    private void showNoBackupsFound() {
        Toast.makeText(activity, activity.getString(R.string.Could_not_find_any_backup_file_Please_create_one_f), Toast.LENGTH_LONG).show();
    }
}
