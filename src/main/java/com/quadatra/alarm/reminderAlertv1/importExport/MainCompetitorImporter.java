/*
 * Imports birthdays from the newest file in a "Birthdays Plus" folder under
 * FileHelper.storagePath. startImport shows a loader, then on a worker thread picks the most
 * recently modified file and reads it line by line. Each parsed line is saved as a birthday unless
 * one with the same name and date exists. Both outcomes dismiss the loader on the UI thread.
 * Success also notifies MainActivity and shows a toast; any exception shows a no-backup toast.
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

public class MainCompetitorImporter {

    private Activity activity;
    /**
     * Created in startImport and dismissed from the UI thread on either outcome.
     */
    private MaterialDialog loader;

    public MainCompetitorImporter(Activity activity){
        this.activity = activity;
    }

    public void startImport(){
        loader = DialogHelper.showLoader(activity.getString(R.string.dialog_sync_now), activity);

        new Thread(new Runnable() {
            @Override
            public void run() {

            // Every exception, including one from a missing or empty folder, ends in the catch
            // below and is reported as no backup found.
            try{
                File backupFile = getBackupFile();
                importBirthdays(backupFile);
                // The activity is cast to MainActivity here, so this importer must be started from
                // that activity.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity)activity).otherAppImported();
                        loader.dismiss();
                        Toast.makeText(activity, activity.getString(R.string.dialog_phone_book_synced_title), Toast.LENGTH_LONG).show();
                    }
                });
            }catch(Exception ex){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loader.dismiss();
                        showNoBackupsFound();
                    }
                });
            }
            }
        }).start();


    }

    private File getBackupFile(){
        File path = new File(FileHelper.storagePath + "/Birthdays Plus");
        // listFiles returns null for a missing folder and an empty array for an empty one. In both
        // cases files[0] throws, and startImport reports that no backup was found.
        File files [] = path.listFiles();

        File bestFile = files[0];
        // Only a strictly newer timestamp replaces the current pick, so on a tie the earlier file
        // in the list wins.
        for(File file: files){
            if(file.lastModified() > bestFile.lastModified()){
                bestFile = file;
            }
        }

        LH.log("take file " + bestFile.getPath());
        return bestFile;
    }


    private boolean importBirthdays(File backupFile) throws IOException {
        FileReader fileReader = new FileReader(backupFile);
        BufferedReader reader = new BufferedReader(fileReader);
        String line;
        // Each line is imported on its own; a malformed line is dropped without stopping the loop.
        while((line = reader.readLine()) != null)
            try{ importLine(line); } catch(Exception e){};

        fileReader.close();
        reader.close();

        return true;
    }

    private void importLine(String line){
        // Cells are split on '/'. The second cell is the date, read by Helper.readSimpleDate, and
        // the third is the name; the first cell is not read. A line with fewer than three cells
        // throws and is skipped.
        String[] cells = line.split("/");
        Event event = Event.getBluePrint(
                Helper.escapeString(cells[2]), EventType.BIRTHDAY, Helper.readSimpleDate(cells[1]), "", ImageType.NO_IMAGE_SET, false, Source.LOCALLY_CREATED, "", "");
        if(!EventDao.eventWithNameAndDateExists(event.getName(), event.getDate())) {
            LH.log("not exists");
            EventDao.saveEventToDatabase(activity.getApplicationContext(), event);
        }
    }

    private void showNoBackupsFound(){
        Toast.makeText(activity, activity.getString(R.string.Could_not_find_any_backup_file_Please_create_one_f), Toast.LENGTH_LONG).show();
    }
}
