/*
 * Restores app data from a user-chosen backup archive on a background thread behind a loading
 * dialog. The worker copies the archive from its Uri to a temporary zip, checks that every entry
 * would extract inside a temporary folder, and extracts it. It then copies the database file over
 * the live one and the images into the birthdays folder, and removes both temporaries. On success
 * the UI thread resets the database connection and event cache and restarts MainActivity. On
 * failure the temporaries are removed and an error dialog appears, with its own message when a
 * file is not found.
 */
package com.quadatra.alarm.reminderAlertv1.importExport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.database.DatabaseManager;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class BackupImportManager {

    public static final String folderName = "Birthdays-App-Backups";
    private Activity activity;

    public BackupImportManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * The loader dialog stays up until one of the three outcomes dismisses it on the UI thread.
     */
    public void restoreFromBackup(final String backupUri) {
        final MaterialDialog dialog = DialogHelper.showLoader(activity.getString(R.string.backup_restoring_from_backup), activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both paths stay null until their step assigns them, so the cleanup in the catch
                // blocks only touches paths that were set.
                String originalPath = null;
                String backupFolderPath = null;
                try {
                    originalPath = copyBackupFileToLocalStorage(backupUri);
                    backupFolderPath = FileHelper.getStoragePath() + "/Birthdays-temp-backup";
                    ZipFile zipFile = new ZipFile(originalPath);
                    // Entry paths are checked before extractAll, so an archive with an entry
                    // leading outside the temp folder is rejected before anything is extracted.
                    checkEntriesStayInFolder(zipFile, backupFolderPath);
                    zipFile.extractAll(backupFolderPath);

                    // A false result from the database copy becomes an IOException so that it
                    // takes the general error path.
                    if(!copyDatabase(getDatabasePath(backupFolderPath))) {
                        throw new IOException("Could not copy the database from the backup");
                    }
                    copyImages(getImageFolderPath(backupFolderPath));

                    // Temporaries are removed on the worker before the restart is posted to the UI
                    // thread.
                    deleteTempFiles(originalPath, backupFolderPath);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            // Order: finish this activity, clear the static DatabaseManager
                            // instance, reconnect through MyApplication and invalidate the event
                            // cache, all before MainActivity is started with the
                            // restoredFromBackup extra.
                            activity.finish();
                            DatabaseManager.instance = null;
                            MyApplication.initializeDatabaseConnection(activity.getApplicationContext());
                            EventListCache.instance.invalidate();
                            Intent intent = new Intent(activity, MainActivity.class);
                            intent.putExtra("restoredFromBackup", true);
                            activity.startActivity(intent);
                        }
                    });

                } catch (FileNotFoundException fe) {
                    // Reached, for example, when the Uri cannot be opened, which
                    // ContentResolver.openInputStream reports as FileNotFoundException; the user
                    // gets the file-not-found message.
                    deleteTempFiles(originalPath, backupFolderPath);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            DialogHelper.showMessageDialog(activity, R.string.backup_error_dialog_title, R.string.backup_error_dialog_message_file_not_found, R.string.dialog_okay);
                        }
                    });
                } catch (Exception e) {
                    // Any other failure, such as a rejected entry, a failed database copy or an
                    // empty extraction folder, is logged and shows the general error.
                    LH.log("e: "+e.getMessage());
                    deleteTempFiles(originalPath, backupFolderPath);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                            DialogHelper.showMessageDialog(activity, R.string.backup_error_dialog_title, R.string.backup_error_dialog_message, R.string.dialog_okay);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Compares canonical paths, which resolve .. segments and symlinks; each entry must resolve to
     * the base folder itself or to something under it. Example: with base
     * /s/Birthdays-temp-backup, the entry ../x resolves to /s/x and throws. Appending the
     * separator keeps a sibling such as /s/Birthdays-temp-backup2 from passing the prefix test.
     */
    private void checkEntriesStayInFolder(ZipFile zipFile, String folderPath) throws Exception {
        String basePath = new File(folderPath).getCanonicalPath();
        for (Object header : zipFile.getFileHeaders()) {
            String entryName = ((FileHeader) header).getFileName();
            String entryPath = new File(folderPath, entryName).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
                throw new IOException("Invalid entry in backup file: " + entryName);
            }
        }
    }

    /**
     * Either argument may be null, meaning that step was never reached; the zip is deleted as a
     * single file and the extraction folder through FileHelper.
     */
    private void deleteTempFiles(String originalPath, String backupFolderPath) {
        if(originalPath != null) {
            File originalFile = new File(originalPath);
            originalFile.delete();
        }

        if(backupFolderPath != null) {
            File backupFolder = new File(backupFolderPath);
            FileHelper.deleteFolder(backupFolder);
        }
    }

    /**
     * Overwrites the live database file at DatabaseManager's path with the extracted one and
     * returns the copy helper's success flag.
     */
    private boolean copyDatabase(String importPath) throws IOException {
        String databasePath = DatabaseManager.getDatabasePath(activity.getApplicationContext());
        LH.log(databasePath);
        LH.log("Backup "+importPath);
        File databaseFile = new File(databasePath);

        File backupDatabase = new File(importPath);

        return FileHelper.copyDatabaseFile(backupDatabase, databaseFile);
    }

    /**
     * Returns true when the backup has no images folder. Each image goes flat into the birthdays
     * folder under its own name. After the first failed copy, success stays false and later files
     * are still created but no longer copied. Example: with a, b and c where b fails, a is copied
     * and c is only created.
     */
    private boolean copyImages(String imagesPath) {
        boolean success = true;

        File imagesFolder = new File(imagesPath);
        //if does not have pictures
        if(!imagesFolder.exists()) return true;

        File[] files = imagesFolder.listFiles();
        for (File file : files) {
            File destinationFile = new File(FileHelper.getBirthdaysFolderPath() + "/" + file.getName());
            try {
                // A failure to pre-create the file is ignored; copyFile then decides the outcome.
                destinationFile.createNewFile();
            } catch (IOException e) {
                //don't abort if not
            }
            if(success) {
                if(!FileHelper.copyFile(file, destinationFile)) {
                    success = false;
                }
            }
        }

        return success;
    }

    private String getImageFolderPath(String backupFolderPath) {
        return getFolderWithFiles(backupFolderPath) + "/images";
    }

    private String getDatabasePath(String backupFolderPath) {
        return getFolderWithFiles(backupFolderPath) + "/birthdays_database.sqlite";
    }

    /**
     * Takes the last name File.list returns for the extraction folder as the directory holding the
     * database and images; an empty folder makes the index -1 and throws, which ends in the
     * general error path.
     */
    private String getFolderWithFiles(String backupFolderPath) {
        String folderPath = new File(backupFolderPath).getPath();
        return new File(folderPath).getPath() + "/" + new File(folderPath).list()[new File(folderPath).list().length-1];
    }

    /**
     * Copies the backup file (.backup) to the local device
     * @param backupUri
     * @return path of file on local device
     * @throws IOException
     */
    private String copyBackupFileToLocalStorage(String backupUri) throws IOException {

        InputStream inputStream = activity.getContentResolver().openInputStream(Uri.parse(backupUri));
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        // The temp zip always goes to this fixed path, replacing any earlier one.
        String pathToBackupFile = FileHelper.getStoragePath() + "/Birthdays-temp-backup.zip";
        BufferedOutputStream bufferedOutputStream = null;

        try {
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(pathToBackupFile));
            int read;
            byte[] bytes = new byte[32768];
            // Copies in 32 KB chunks until read returns -1 at end of stream; the finally closes
            // the input even when the output file cannot be opened.
            while ((read = bufferedInputStream.read(bytes)) > 0) {
                bufferedOutputStream.write(bytes, 0, read);
            }
        } finally {
            bufferedInputStream.close();
            if (bufferedOutputStream != null) bufferedOutputStream.close();
        }
        return pathToBackupFile;
    }
}
