/*
 * Builds a backup archive of the app's data on a background thread and hands it to the system
 * share sheet. The worker copies the database file and each event's image into a dated folder,
 * adds an info text file, zips the folder into a .backup file, removes the folder and shares the
 * archive. Results reach the user as toasts: the worker stores the text in the message field, and
 * notifyUser posts a toast of it to the UI thread.
 */
package com.quadatra.alarm.reminderAlertv1.importExport;

import android.app.Activity;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.database.DatabaseManager;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.ZipHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class BackupExportManager {

    /**
     * Text for the next toast; the worker thread writes it just before each notifyUser call, and
     * the UI thread reads it when the posted toast runs.
     */
    private String message;
    private Activity activity;

    public BackupExportManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Refuses with a toast when the event cache is empty; otherwise it toasts that the backup is
     * starting and does all file work off the UI thread.
     */
    public void backupAllAppData() {
        if(EventListCache.instance.getAllEventList().size() == 0) {
            Toast.makeText(activity, activity.getString(R.string.toast_no_events_to_backup), Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.backup_creating_backup), Toast.LENGTH_LONG).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    String folderPath = FileHelper.getBirthdaysFolderPath();
                    // The folder name is Birthdays- plus the current date in a format taken from
                    // resources, so two backups with the same formatted date share one folder and
                    // one archive path.
                    String name = "Birthdays-" + DateFormatHelper.formatDate(Calendar.getInstance(), activity.getString(R.string.backup_name_date_format));
                    String pathToDirectory = folderPath + "/" + name;
                    File directoryFile = new File(pathToDirectory);
                    // Any folder already under this name is removed first, so files from an
                    // earlier run do not end up in this archive.
                    FileHelper.deleteFolder(directoryFile);
                    directoryFile.mkdir();
                    String internalDatabasePath = DatabaseManager.getDatabasePath(activity.getApplicationContext());
                    String destinationDatabase = pathToDirectory + "/birthdays_database.sqlite";

                    File source = new File(internalDatabasePath);
                    File destination = new File(destinationDatabase);

                    // Copies the database file byte for byte through channels; the finally closes
                    // both even if opening the destination or the transfer throws, and that
                    // exception still aborts the backup.
                    FileChannel src = new FileInputStream(source).getChannel();
                    FileChannel dst = null;
                    try {
                        dst = new FileOutputStream(destination).getChannel();
                        dst.transferFrom(src, 0, src.size());
                    } finally {
                        src.close();
                        if (dst != null) dst.close();
                    }

                    //export pictures
                    String picturesSubFolder = pathToDirectory + "/" + "images";
                    File picturesFolder = new File(picturesSubFolder);
                    picturesFolder.mkdir();

                    LH.log("exporting pics");
                    // Images are copied flat by file name, so two events whose images share a name
                    // leave a single file, the later event's copy winning; events without an image
                    // path are skipped.
                    for (Event event : EventListCache.instance.getAllEventList()) {
                        if(event.getImagePath() == null || event.getImagePath().equals("")) continue;

                        FileChannel sourcePictureChannel = null;
                        FileChannel destinationPictureChannel = null;
                        try {
                            File sourcePictureFile = new File(event.getImagePath());
                            File destinationPictureFile = new File(picturesFolder + "/" + sourcePictureFile.getName());
                            sourcePictureChannel = new FileInputStream(sourcePictureFile).getChannel();
                            destinationPictureChannel = new FileOutputStream(destinationPictureFile).getChannel();
                            destinationPictureChannel.transferFrom(sourcePictureChannel, 0, sourcePictureChannel.size());
                            sourcePictureChannel.close();
                            destinationPictureChannel.close();
                        } catch (Exception e) {
                            //ignoring all errors while saving pictures; the channels still get closed
                            try {
                                if (sourcePictureChannel != null) sourcePictureChannel.close();
                                if (destinationPictureChannel != null) destinationPictureChannel.close();
                            } catch (Exception ignored) { }
                        }
                    }

                    //write the info text file into the backup folder
                    File textFile = new File(pathToDirectory + "/" + activity.getString(R.string.backup_text_file) + ".txt");
                    textFile.createNewFile();
                    FileWriter fw = new FileWriter(textFile);
                    try {
                        fw.write(activity.getString(R.string.backup_text_file_content));
                    } finally {
                        fw.close();
                    }

                    // The archive sits beside the folder, with the same name plus .backup; a false
                    // result from ZipHelper becomes an IOException and ends in the error toast
                    // below.
                    String nameWithExtension = pathToDirectory + ".backup";
                    Object[] messageArgument = {nameWithExtension};
                    if(!ZipHelper.zipFileAtPath(pathToDirectory, nameWithExtension)) {
                        throw new IOException("Could not write " + nameWithExtension);
                    }

                    // Once zipping has succeeded, only the archive is kept.
                    FileHelper.deleteFolder(directoryFile);

                    // The success text gets the full archive path as its placeholder.
                    message = String.format(activity.getString(R.string.backup_success_message), messageArgument);
                    notifyUser(null);

                    // After posting the success toast, the worker sleeps a second and then opens
                    // the share chooser with the archive as application/zip.
                    Thread.sleep(1000);

                    FileHelper.shareFile(activity, nameWithExtension, "application/zip", activity.getString(R.string.backup_share_title));
                } catch (Exception e) {
                    //send message to main thread
                    Object[] messageArgument = {e.getMessage()};
                    // Every failure ends here, including a false zip result and an interrupted
                    // sleep; the error text is filled with the exception message, which can be
                    // null.
                    message = String.format(activity.getString(R.string.default_error_with_placeholder), messageArgument);
                    notifyUser(null);
                }
            }
        }).start();
    }

    /**
     * Posts a toast to the UI thread; message is read when the runnable executes, not when it is
     * posted.
     */
    private void notifyUser(MaterialDialog loadingDialog) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
