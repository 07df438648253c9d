/*
 * Reads a CSV file that the user picked through a content Uri and saves each row as a locally
 * created event, unless one with the same name and date already exists. The work runs on a worker
 * thread. The first line is a header and only decides the separator. Every later line goes through
 * handleCSVLine, and countImportedEvents tallies its returned type in the stats map. After a full
 * read the tallies are shown in a dialog; on a failure an error toast is shown instead. Both paths
 * hide the loader and notify the caller.
 */
package com.quadatra.alarm.reminderAlertv1.importExport;

import android.app.Activity;
import android.net.Uri;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.contactManagement.PhoneBook;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class ExcelImportManager {

    /**
     * Notified with EXCEL_IMPORTED from the worker thread when the import ends.
     */
    private NotificationRecipient caller;
    private Activity activity;
    /**
     * Used only by isFileCSV; the import itself reads from the Uri passed to startImport.
     */
    private String filePath;
    private String message;
    /**
     * Counts rows per outcome: birthdays, anniversaries, and, under the null key, every row that
     * was not saved. It stays null until the first data row, so a file with only a header shows no
     * stats dialog.
     */
    private Map<EventType, Integer> stats;

    public ExcelImportManager(Activity activity, String filePath, NotificationRecipient caller){
        this.filePath = filePath;
        this.activity = activity;
        this.caller = caller;
    }

    public boolean isFileCSV(){
        // The extension check ignores case, so both "list.CSV" and "list.csv" pass.
        return filePath.toLowerCase().endsWith(".csv");
    }

    public void startImport(final Uri fileUri){
        final MaterialDialog dialog = DialogHelper.showLoader(activity.getString(R.string.excel_importing), activity);
        new Thread(new Runnable() {
            @Override
            public void run() {

                BufferedReader reader = null;
                try{

                    BufferedInputStream bis = new BufferedInputStream(activity.getContentResolver().openInputStream(fileUri));
                    reader = new BufferedReader(new InputStreamReader(bis));

                    boolean firstLine = true;
                    String actualLine;
                    String separator = ";";
                    while((actualLine = reader.readLine()) != null) {
                        // Only the header decides the separator. For example, a header
                        // "Name,Date,Type" contains no ';', so every following row is split on
                        // ','.
                        if(firstLine){
                            firstLine = false;
                            if(!actualLine.contains(separator)){ separator = ","; }
                        }else{
                            EventType type = handleCSVLine(actualLine, separator);
                            countImportedEvents(type);
                        }
                    }

                    showStatsDialog();
                    hideDialog(dialog);
                    caller.notifyDataReady(NotificationRecipient.NotificationCode.EXCEL_IMPORTED);
                    // Returning from inside try still runs finally, which closes the reader, and
                    // skips the error toast below.
                    return;

                } catch (FileNotFoundException e) {
                    message = activity.getString(R.string.excel_import_file_not_found);
                } catch (IOException e) {
                    // The "1" and "2" prefixes tell I/O errors apart from other failures in the
                    // text the user sees.
                    message = String.format(activity.getString(R.string.default_error_with_placeholder), "1" + e.getMessage());
                }catch(Exception e){
                    message = String.format(activity.getString(R.string.default_error_with_placeholder), "2" + e.getMessage());
                } finally {
                    // Errors while closing are dropped, so they cannot replace the message set
                    // above.
                    try { if (reader != null) reader.close(); } catch (Exception ignored) { }
                }

                hideDialog(dialog);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                });
                // The recipient is told on failure too, so a caller waiting for the import stops
                // waiting; rows read before the failure are already saved.
                caller.notifyDataReady(NotificationRecipient.NotificationCode.EXCEL_IMPORTED);
            }
        }).start();
    }

    /**
     * Returns BIRTHDAY or ANNIVERSARY for a saved row. It returns null for an empty-cell row, a
     * duplicate, a row with fewer than three cells, or a date that fails to parse. It never
     * throws, so one bad row does not stop the import.
     */
    private EventType handleCSVLine(String actualLine, String separator){

        try {
            // A row of empty cells such as " ; ; " is skipped before any parsing. This check looks
            // only for ';', even when the separator is ','.
            if (actualLine.replace(" ", "").equals(";;")) { return null; }
            // Quotes are removed everywhere before splitting, so a cell "\"Ann\"" becomes Ann, and
            // a separator inside quotes still splits the cell.
            actualLine = actualLine.replace("\"", "");
            // split takes a regex, but ';' and ',' are literal in one. A row with fewer than three
            // cells throws when a missing cell is read, and the catch below handles it.
            String[] cells = actualLine.split(separator);
            String name = cells[0].trim();
            String birthdayString = cells[1];
            String eventTypeString = cells[2].trim();

            // The date cell goes through PhoneBook.normalizeDate before it is parsed in the
            // default date format. A ParseException leaves the row unsaved and counted under null.
            birthdayString = PhoneBook.normalizeDate(birthdayString);
            GregorianCalendar date = (GregorianCalendar) DateFormatHelper.getDateFromDefaultDateString(birthdayString);
            EventType type;
            // Type matching ignores case and compares against the English and German anniversary
            // words or "1". Any other text, including an empty cell, yields a birthday.
            if( eventTypeString.toLowerCase().equals(activity.getString(R.string.excel_row_type_anniversary_english).toLowerCase()) ||
                eventTypeString.toLowerCase().equals(activity.getString(R.string.excel_row_type_anniversary_german).toLowerCase()) ||
                eventTypeString.toLowerCase().equals("1")){
                type = EventType.ANNIVERSARY;
            }else{
                type = EventType.BIRTHDAY;
            }


            Event event = Event.getBluePrint(
                    Helper.escapeString(name), type, date,"", ImageType.NO_IMAGE_SET, false, Source.LOCALLY_CREATED, "", "");
            // A row already stored with this name and date is not saved again, so importing the
            // same file twice adds nothing new.
            if(!EventDao.eventWithNameAndDateExists(event.getName(), event.getDate())) {
                EventDao.saveEventToDatabase(activity.getApplicationContext(), event);
                return type;
            }

            // duplicates are counted under the null key
            return null;
        } catch (ParseException e) {

        } catch (Exception e){
            LH.log("Caught: " + e.getMessage());
        }

        return null;
    }

    private void hideDialog(final MaterialDialog dialog){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.hide();
            }
        });
    }

    private void showStatsDialog(){
        // No data rows were read, so there is nothing to report.
        if(stats == null) return;

        // The anniversary and duplicate words are singular only for exactly one, so counts of 0
        // and 2 both take the plural word. Birthdays use a plurals resource instead.
        final String anniversaryText = stats.get(EventType.ANNIVERSARY) == 1 ? activity.getString(R.string.word_anniversary) : activity.getString(R.string.word_anniversary_plural);
        final String duplicateText = stats.get(null) == 1 ? activity.getString(R.string.word_duplicate) : activity.getString(R.string.word_duplicate_plural);


        // The pattern receives count and word pairs in this order: birthdays, anniversaries, then
        // the null-key count of unsaved rows.
        final String statsString = String.format(
                activity.getString(R.string.excel_import_success_message),
                    stats.get(EventType.BIRTHDAY),
                    activity.getResources().getQuantityString(R.plurals.word_birthday, stats.get(EventType.BIRTHDAY)),
                    stats.get(EventType.ANNIVERSARY),
                    anniversaryText,
                    stats.get(null),
                    duplicateText);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(activity)
                        .title(activity.getString(R.string.excel_import_success_title))
                        .content(statsString)
                        .positiveText(android.R.string.ok)
                        .show();
            }
        });
    }

    private void countImportedEvents(EventType type){
        // The map starts with all three keys at zero, and handleCSVLine returns only these three
        // values, so the get below never returns null. HashMap accepts null as a key.
        if(stats == null){
            stats = new HashMap<>();
            stats.put(EventType.BIRTHDAY, 0);
            stats.put(EventType.ANNIVERSARY, 0);
            stats.put(null, 0);
        }
        stats.put(type, stats.get(type) + 1);
    }
}
