/*
 * Writes a list of events to a semicolon-separated text file in the birthdays folder, then passes
 * that file to a share dialog. Each of the three start methods first checks for an empty list and
 * shows a loader. It then starts a worker thread that waits one second, writes the file through
 * exportCSV, and posts a UI-thread runnable that dismisses the loader and shows a toast. The
 * thread then waits another second, shares the file and logs the event count to analytics.
 * exportCSV leaves its result text in the shared message field, which the posted runnable reads
 * afterwards.
 */
package com.quadatra.alarm.reminderAlertv1.importExport;

import android.app.Activity;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.MainActivity;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.ShareBirthdaysWithFriendsActivity;
import com.quadatra.alarm.reminderAlertv1.helper.AnalyticsHelper;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public class ExcelExportManager {

    /**
     * Iterated on the worker thread to build the CSV rows, and sized for the analytics count after
     * sharing.
     */
    private ArrayList<Event> eventsToExport;
    private Activity activity;
    /**
     * Result text of the latest exportCSV run, success or error. It is written on the worker
     * thread before notifyUser or notifyUserM3 posts the runnable that shows it.
     */
    private String message;

    public ExcelExportManager(Activity activity, ArrayList<Event> eventsToExport){
        this.eventsToExport = eventsToExport;
        this.activity = activity;
    }

    /**
     * Returns the loader so the caller can keep a handle to it. Returns null when there is nothing
     * to export, and then no thread is started.
     */
    public MaterialDialog startExportFix(){
        if(noEventsAvailableForExport()){ return null; }

        final MaterialDialog dialog = DialogHelper.showLoader(activity.getString(R.string.excel_exporting), activity);
        new Thread(new Runnable() {
            @Override
            public void run() {

                // This pause comes before the file is written, so the loader stays on screen for
                // at least a second.
                try{ Thread.sleep(1000); }catch(Exception e){}
                String filePath = exportCSV();
                notifyUser(dialog);
                // Sharing and the analytics call run only after the toast has been posted. Any
                // exception here, including one from sharing, is swallowed, so the user sees only
                // the earlier toast.
                try{
                    Thread.sleep(1000);
                    // The share sheet title depends on whether the export was started from the
                    // share-with-friends screen.
                    String title = activity instanceof ShareBirthdaysWithFriendsActivity ?
                            activity.getString(R.string.excel_export_share_with_friends_title) :
                            activity.getString(R.string.excel_export_share_title);
                    FileHelper.shareFile(activity, filePath, "text/plain", title);
                    AnalyticsHelper.logShareBirthdaysSuccessful(MainActivity.analytics, eventsToExport.size());
                }catch(Exception e) { }
            }
        }).start();


        return dialog;
    }


    /**
     * Runs the same sequence as startExportFix but does not return the loader.
     */
    public void startExport(){
        if(noEventsAvailableForExport()){ return; }

        final MaterialDialog dialog = DialogHelper.showLoader(activity.getString(R.string.excel_exporting), activity);
        new Thread(new Runnable() {
            @Override
            public void run() {

                try{ Thread.sleep(1000); }catch(Exception e){}
                String filePath = exportCSV();
                notifyUser(dialog);
                try{
                    Thread.sleep(1000);
                    String title = activity instanceof ShareBirthdaysWithFriendsActivity ?
                            activity.getString(R.string.excel_export_share_with_friends_title) :
                            activity.getString(R.string.excel_export_share_title);
                    FileHelper.shareFile(activity, filePath, "text/plain", title);
                    AnalyticsHelper.logShareBirthdaysSuccessful(MainActivity.analytics, eventsToExport.size());
                }catch(Exception e) { }
            }
        }).start();

    }

    /**
     * Runs the same sequence with a Material 3 style loader, which notifyUserM3 dismisses.
     */
    public void startExportMaterial(){
        if(noEventsAvailableForExport()){ return; }

        final AlertDialog dialog = DialogHelper.showLoaderMaterial3(activity.getString(R.string.excel_exporting), activity);

        new Thread(() -> {
            try{ Thread.sleep(1000); }catch(Exception ignored){}
            String filePath = exportCSV();
            notifyUserM3(dialog);
            try{
                Thread.sleep(1000);
                String title = activity instanceof ShareBirthdaysWithFriendsActivity ?
                        activity.getString(R.string.excel_export_share_with_friends_title) :
                        activity.getString(R.string.excel_export_share_title);
                FileHelper.shareFile(activity, filePath, "text/plain", title);
                AnalyticsHelper.logShareBirthdaysSuccessful(MainActivity.analytics, eventsToExport.size());
            }catch(Exception ignored) { }
        }).start();
    }

    /**
     * Returns the file path on success, or null after an IOException. Either way message is set:
     * on success it holds only the file's name, not its folder; on failure it holds the exception
     * text.
     */
    private String exportCSV(){
        String path = null;
        try {
            path = createCSVFile();
            message = String.format(activity.getString(R.string.excel_export_success_message), new File(path).getName());
        } catch (IOException e) {
            message = String.format(activity.getString(R.string.default_error_with_placeholder), e.getMessage());
        }
        return path;
    }

    /**
     * Runs on the UI thread so the dismissal and the toast happen together in one posted runnable
     * after the file has been written.
     */
    private void notifyUser(final MaterialDialog dialog){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void notifyUserM3(final AlertDialog dialog){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Shows its toast on the calling thread. It is called at the top of each start method, before
     * any worker thread exists.
     */
    private boolean noEventsAvailableForExport(){
        if(eventsToExport.size() == 0){
            Toast.makeText(activity, activity.getString(R.string.excel_no_events), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private String createCSVFile() throws IOException {
        String folderPath = FileHelper.getBirthdaysFolderPath();

        // The name is a resource pattern filled with today's date in the export date format. If a
        // later export formats to the same name, it reuses that file, and the FileWriter below
        // truncates it.
        String fileName = String.format(activity.getString(R.string.excel_file_name),
                        DateFormatHelper.formatDate(Calendar.getInstance(), activity.getString(R.string.excel_date_format_default)));

        File csvFile = new File(folderPath + '/' + fileName);
        csvFile.createNewFile(); //the custom file object is created

        BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile));
        // The header holds the same three ';'-separated cells as each event row. The importer uses
        // the first line only to choose the separator, so the header must stay on a single line.
        String headerLine = activity.getString(R.string.excel_row_name) + ";" +
                            activity.getString(R.string.excel_row_birthday) + ";" +
                            activity.getString(R.string.excel_row_type) + "\n";
        // The finally block closes the writer even when a write fails; the IOException still
        // propagates to exportCSV.
        try{
            writer.write(headerLine);
            for(Event event: eventsToExport){
                writer.write(getCSVLineFromEvent(event) + "\n");
            }
        } finally{
            writer.close();
        }

        // Returns the same path string that was used to create the file.
        return folderPath + '/' + fileName;
    }

    /**
     * One row per event. Any event type other than BIRTHDAY is written as an anniversary. A ';' in
     * the name is written as ',', so the row keeps its three cells for ExcelImportManager.
     */
    private String getCSVLineFromEvent(Event event){
        // Line breaks are removed before ';' is replaced. For example, a name "Ann;\nLee" becomes
        // "Ann,Lee" and stays on one row.
        return   deleteAllLineBreaks(event.getName()).replace(";", ",") + ";" +
                 DateFormatHelper.formatDate(event.getDate(), activity.getString(R.string.excel_date_format_default)) + ";" +
                (event.getEventType() == EventType.BIRTHDAY ? activity.getString(R.string.excel_row_type_birthday) : activity.getString(R.string.excel_row_type_anniversary));
    }

    private String deleteAllLineBreaks(String input){
        // Removes whole runs of CR and LF and puts nothing in their place, so "Ann\r\nLee" becomes
        // "AnnLee".
        return input.replaceAll("(\\r|\\n|\\r\\n)+", "");
    }
}
