/*
 * Imports dated contact events (birthdays, anniversaries, "other" and custom-labelled dates) from
 * the Android contacts provider into the app's event database, and keeps already imported events
 * in step with the phone book. A sync clears the run state, then a worker thread runs two phases:
 * an import phase that adds new events or takes over dates for matched ones, and an update phase
 * that refreshes images and contact details of every phone-book-linked event. Every raw date
 * passes through normalizeDate, which records strings it cannot read in the static wrongDates
 * list. When a caller is given, a progress dialog, a stats dialog and a completion notification
 * are shown, and the context must then be an Activity. A lazily cached list of contacts with phone
 * numbers is also kept for suggestions and is dropped by invalidate.
 */
package com.quadatra.alarm.reminderAlertv1.contactManagement;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.TemporaryEvent;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.io.File;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used as one shared instance from getInstance, so the per-run fields below are shared by every
 * sync and lookup.
 */
public final class PhoneBook {

    /**
     * Created eagerly when the class loads; getInstance always returns this object.
     */
    private static PhoneBook phoneBook = new PhoneBook();
    /**
     * Cache built by getContactsWithPhoneNumber; null means not loaded yet, and invalidate sets it
     * back to null to force a reload.
     */
    private ArrayList<TemporaryEvent> contactsWithPhoneNumber;
    /**
     * Raw date strings that normalizeDate could not turn into a date; replaced with an empty list
     * at the start of each sync and shown in a dialog at the end if non-empty.
     */
    private static ArrayList<String> wrongDates = new ArrayList<>();
    /**
     * Gets the name and raw date of each dated row read by loadContactsFromPhone; it is not
     * cleared anywhere in this class, so it grows across calls.
     */
    private StringWriter rawDatesLog = new StringWriter();
    /**
     * When non-null, the sync shows dialogs and notifies this recipient with PHONE_BOOK_SYNCED;
     * when null, the sync runs silently.
     */
    private NotificationRecipient caller;
    /**
     * Progress counters written by the worker thread and read by the UI runnables; both phases
     * reset and reuse them, so the dialog shows the position within the current phase.
     */
    private int current, amount;
    /**
     * Names already handed out to anniversary and "other" events in the current run; must be
     * non-null before those rows are loaded, which the sync entry point ensures.
     */
    private Set<String> alreadyFoundAnniversaries;
    /**
     * Loader dialog; only created when a caller is present, and the worker touches it only under
     * the same condition.
     */
    private MaterialDialog dialog;


    /**
     * Chooses which Data rows getContactCursor queries and which branch of loadContactsFromPhone
     * reads each row.
     */
    public enum ContactQueryCondition {
        HAS_PHONE_NUMBER, HAS_BIRTHDAY, HAS_ANNIVERSARY, HAS_DATE_OTHER, HAS_DATE_CUSTOM
    }

    public static PhoneBook getInstance() {
        return phoneBook;
    }

    /**
     * Same as the two-argument form with no recipient, so no dialogs are shown and nobody is
     * notified.
     */
    public void syncPhoneBookBirthdaysAndAnniversaries(Context context) {
        syncPhoneBookBirthdaysAndAnniversaries(context, null);
    }

    /**
     * Resets the per-run state before starting, then returns at once while the work continues on a
     * background thread.
     */
    public void syncPhoneBookBirthdaysAndAnniversaries(final Context context, NotificationRecipient caller) {
        wrongDates = new ArrayList<>();
        this.caller = caller;
        alreadyFoundAnniversaries = new HashSet<>();
        startImportAndUpdateProcess(context, true);
    }

    /**
     * The import phase always runs first; when updateExisting is true, the update phase follows on
     * the same thread and its count is added to the stats.
     */
    private void startImportAndUpdateProcess(final Context context, final boolean updateExisting) {
        if (caller != null) {
            dialog = DialogHelper.showLoader(context.getString(R.string.phone_book_sync_phone_book), context);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, Integer> stats = importNewPhoneBookEventsAndUpdateExistingDates(context);
                int updatedEvents = 0;
                if (updateExisting) {
                    LH.log("start updating existing");
                    // Runs after the import, so events saved as PHONEBOOK in this run are also in
                    // the update query and counted among the updated events.
                    updatedEvents = updateExistingPhoneBookEvents(context);
                }
                if (caller != null) {
                    if (dialog != null) {
                        // The dialog was created on the UI side, so hiding is posted to the main
                        // looper instead of being done on this thread.
                        hideDialog(context, dialog);
                    }
                    // showImportAndUpdateStats unboxes this key and the two set by the import
                    // phase, so all three must be present.
                    stats.put("updatedEvents", updatedEvents);
                    showImportAndUpdateStats(context, stats);
                    caller.notifyDataReady(NotificationRecipient.NotificationCode.PHONE_BOOK_SYNCED);
                    if (wrongDates.size() > 0) {
                        // The cast requires the context passed to the sync to be an Activity
                        // whenever a caller is given.
                        DialogHelper.showFoundUnknownDateFormatsDialog((Activity) context, wrongDates.toArray(new String[0]));
                    }
                }

            }
        }).start();

    }

    /**
     * Posts the hide to the main thread's looper, because this is called from the worker thread.
     */
    private void hideDialog(Context context, final MaterialDialog dialog) {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dialog.hide();
            }
        });
    }

    /**
     * True once getContactsWithPhoneNumber has built the cache and until invalidate clears it.
     */
    public boolean isSuggestionListAvailable() {
        return contactsWithPhoneNumber != null;
    }

    /**
     * The HAS_PHONE_NUMBER query has no selection, so one contact comes back once per Data row.
     * The filter drops a row only when the last kept row for the same id had the same name.
     * Example: rows (7, Ann), (7, Ann), (7, Bob), (7, Ann) keep Ann, Bob, Ann, because Bob
     * replaces Ann as the remembered name for id 7.
     */
    public ArrayList<TemporaryEvent> getContactsWithPhoneNumber(Context context) {
        if (contactsWithPhoneNumber == null) {
            contactsWithPhoneNumber = new ArrayList<>();
            ContactQueryCondition condition = ContactQueryCondition.HAS_PHONE_NUMBER;
            loadContactsFromPhone(context, condition, contactsWithPhoneNumber);
            Map<String, String> checked = new HashMap<>();
            ArrayList<TemporaryEvent> filtered = new ArrayList<>();
            for (TemporaryEvent contact : contactsWithPhoneNumber) {
                if (!checked.containsKey(contact.getId()) || !checked.get(contact.getId()).equals(contact.getName())) {
                    checked.put(contact.getId(), contact.getName());
                    filtered.add(contact);
                }
            }
            contactsWithPhoneNumber = filtered;
        }
        return contactsWithPhoneNumber;
    }


    /**
     * Runs four queries and appends their rows to one new list, in the order birthday,
     * anniversary, other, custom; nothing is cached. The anniversary and other branches rely on
     * alreadyFoundAnniversaries being set.
     */
    public ArrayList<TemporaryEvent> getContactsWithBirthdayOrAnniversary(Context context) {
        ArrayList<TemporaryEvent> contacts = new ArrayList<>();
        ContactQueryCondition condition = ContactQueryCondition.HAS_BIRTHDAY;
        loadContactsFromPhone(context, condition, contacts);
        condition = ContactQueryCondition.HAS_ANNIVERSARY;
        loadContactsFromPhone(context, condition, contacts);
        condition = ContactQueryCondition.HAS_DATE_OTHER;
        loadContactsFromPhone(context, condition, contacts);
        condition = ContactQueryCondition.HAS_DATE_CUSTOM;
        loadContactsFromPhone(context, condition, contacts);

        return contacts;
    }

    /**
     * The next getContactsWithPhoneNumber call queries the provider again.
     */
    public void invalidate() {
        contactsWithPhoneNumber = null;
    }


    /**
     * Appends one TemporaryEvent per qualifying row to the given list and closes the cursor at the
     * end; a null cursor adds nothing.
     */
    public void loadContactsFromPhone(Context context, ContactQueryCondition condition,
                                      ArrayList<TemporaryEvent> alreadyExistingContacts) {
        Cursor phones = getContactCursor(context, condition);

        if (phones == null) {
            return;
        }

        String name, contactId, lookupKey, photoUri = null, dateOrig;
        while (phones.moveToNext()) {
            contactId = phones.getString(phones.getColumnIndex(ContactsContract.Data.CONTACT_ID));
            // The name is escaped here, before the anniversary prefix or custom label is added to
            // it.
            name = Helper.escapeString(phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
            lookupKey = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            photoUri = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
            String date;
            switch (condition) {
                case HAS_BIRTHDAY:
                    dateOrig = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                    // Birthday rows without a start date are skipped, and rows whose date
                    // normalizeDate rejects are dropped (and their raw date ends up in
                    // wrongDates).
                    if (dateOrig != null) {
                        rawDatesLog.append(name + "\n" + dateOrig + "\n");
                        date = normalizeDate(dateOrig);
                        if (date != null) {
                            // This constructor has no trailing boolean, unlike the anniversary,
                            // other and custom branches, which all pass true.
                            alreadyExistingContacts.add(new TemporaryEvent(name, contactId,
                                    photoUri == null ? null : Uri.parse(photoUri), lookupKey, Helper.readSimpleDate(date)));
                        }

                    }
                    break;
                case HAS_PHONE_NUMBER:
                    int hasPhoneNumber = phones.getInt(phones.getColumnIndex(ContactsContract.Data.HAS_PHONE_NUMBER));
                    // Keeps only rows whose contact reports a phone number and has a non-empty id.
                    if (hasPhoneNumber > 0 && !contactId.equals("")) {
                        alreadyExistingContacts.add(new TemporaryEvent(name, contactId, photoUri == null ? null : Uri.parse(photoUri), lookupKey));
                    }
                    break;
                case HAS_ANNIVERSARY:
                    // Example: the second anniversary found for the same display name gets " 1"
                    // appended to its prefixed name, the third gets " 2".
                    name = context.getString(R.string.anniversary_prefix) + " " + name;
                    name = handleNameOfAnniversaryOtherOrCustom(name);
                    dateOrig = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                    rawDatesLog.append(name + "\n" + dateOrig + "\n");
                    date = normalizeDate(dateOrig);

                    if (date != null) {
                        alreadyExistingContacts.add(new TemporaryEvent(name, contactId,
                                photoUri == null ? null : Uri.parse(photoUri), lookupKey, Helper.readSimpleDate(date), true));
                    }
                    break;
                case HAS_DATE_OTHER:
                    // Uses the same prefix and the same suffix set as anniversaries, so an
                    // anniversary and an "other" date of one contact become "<prefix> Ann" and
                    // "<prefix> Ann 1".
                    name = context.getString(R.string.anniversary_prefix) + " " + name;
                    name = handleNameOfAnniversaryOtherOrCustom(name);
                    dateOrig = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                    rawDatesLog.append(name + "\n" + dateOrig + "\n");
                    date = normalizeDate(dateOrig);

                    if (date != null) {
                        alreadyExistingContacts.add(new TemporaryEvent(name, contactId,
                                photoUri == null ? null : Uri.parse(photoUri), lookupKey, Helper.readSimpleDate(date), true));
                    }
                    break;
                case HAS_DATE_CUSTOM:
                    // Custom rows take the provider's label after the name and are not passed
                    // through the suffix logic, so duplicate names stay possible here.
                    String customName = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Event.LABEL));
                    name = name + " " + customName;
                    dateOrig = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                    rawDatesLog.append(name + "\n" + dateOrig + "\n");
                    date = normalizeDate(dateOrig);
                    if (date != null) {
                        alreadyExistingContacts.add(new TemporaryEvent(name, contactId,
                                photoUri == null ? null : Uri.parse(photoUri), lookupKey, Helper.readSimpleDate(date), true));
                    }
                    break;
            }
        }
        phones.close();

    }


    /**
     * Returns the name unchanged if unused, otherwise appends the smallest number from 1 up that
     * gives an unused name. Example: with {"X", "X 1"} already taken, "X" becomes "X 2". The
     * result is added to the set so later calls see it.
     */
    private String handleNameOfAnniversaryOtherOrCustom(String name) {
        if (alreadyFoundAnniversaries.contains(name)) {
            int number = 1;
            while (alreadyFoundAnniversaries.contains(name + " " + number)) {
                number++;
            }
            name = name + " " + number;
        }
        alreadyFoundAnniversaries.add(name);
        return name;
    }


    /**
     * Returns the date in DateFormatHelper's default format, or null if the date is null or no
     * known shape parses.
     */
    public static String normalizeDate(String date) {

        if (date == null) {
            return null;
        }
        // The patterns are checked with matches(), so they must cover the whole string;
        // surrounding spaces are removed first.
        date = date.trim();
        try {
            String delimiter = null;
            // Year-first dates are detected for each delimiter, e.g. "1990-5-7" picks "-" and the
            // format yyyy-MM-dd; the trailing ".*" lets a time part such as "T00:00:00" follow.
            String[] delimiters = {"-", ".", "/"};
            for (String tempDelimiter : delimiters) {
                String pattern = "[0-9]{4}[" + tempDelimiter + "][0-9]{1,2}[" + tempDelimiter + "][0-9]{1,2}.*";
                Pattern p = Pattern.compile(pattern);
                if (p.matcher(date).matches()) {
                    delimiter = tempDelimiter;
                    break;
                }
            }

            if (delimiter != null) {
                // is iso format
                String format = "yyyy" + delimiter + "MM" + delimiter + "dd";
                Calendar cal = DateFormatHelper.getDateFromString(date, format);
                return DateFormatHelper.formatDateDefault(cal);
            }


            // Year-less form such as "--05-07"; the parsed year is replaced with
            // DateFormatHelper.yearWhenNoYearIsSet.
            Pattern p = Pattern.compile("[\\-]{2}[0-9]{2}[\\-][0-9]{2}");
            Matcher m = p.matcher(date);
            if (m.matches()) {
                String format = "--MM-dd";
                Calendar cal = DateFormatHelper.getDateFromString(date, format);
                cal.set(Calendar.YEAR, DateFormatHelper.yearWhenNoYearIsSet);
                return DateFormatHelper.formatDateDefault(cal);
            }

            // Same as above for a single leading dash, e.g. "-05-07".
            Pattern p2 = Pattern.compile("[\\-]{1}[0-9]{2}[\\-][0-9]{2}");
            Matcher m2 = p2.matcher(date);
            if (m2.matches()) {
                String format = "-MM-dd";
                Calendar cal = DateFormatHelper.getDateFromString(date, format);
                cal.set(Calendar.YEAR, DateFormatHelper.yearWhenNoYearIsSet);
                return DateFormatHelper.formatDateDefault(cal);
            }


            // Entries are tried in HashMap iteration order, which is not defined, and the first
            // matching key wins. A string such as 07.05.1990 matches both dotted keys, so which of
            // the two formats parses it depends on that order. A slash date here is read month
            // first, e.g. 05/07/1990 as MM/dd/yyyy.
            Map<String, String> formats = new HashMap<>();
            formats.put("[0-9]{1,2}[-][0-9]{1,2}[-][0-9]{2}.*", "dd-MM-yy");
            formats.put("[0-9]{1,2}[.][0-9]{1,2}[.][0-9]{2}.*", "dd.MM.yy");
            formats.put("[0-9]{1,2}[.][0-9]{1,2}[.][0-9]{4}.*", "dd.MM.yyyy");
            formats.put("[0-9]{1,2}[\\s][0-9]{1,2}[\\s][0-9]{4}.*", "dd MM yyyy");
            formats.put("[0-9]{1,2}[/][0-9]{1,2}[/][0-9]{4}.*", "MM/dd/yyyy");
            formats.put("[0-9]{8}.*", "yyyyMMdd");
            for (Map.Entry<String, String> entry : formats.entrySet()) {
                if (Pattern.compile(entry.getKey()).matcher(date).matches()) {
                    String format = entry.getValue();
                    Calendar cal = DateFormatHelper.getDateFromString(date, format);
                    return DateFormatHelper.formatDateDefault(cal);
                }
            }


            // Abbreviated month name first, e.g. "May 7, 1990"; the letter classes include
            // accented Latin-1 letters so month names of other languages match, and every
            // available locale is tried.
            Pattern p5 = Pattern.compile("[A-Za-zÀ-ÖØ-öø-ÿ]{3}[\\s][0-9]{1,2}[,][\\s][0-9]{4}");
            Matcher m5 = p5.matcher(date);
            if (m5.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "MMM d, yyyy");
            }

            // Longer month names, e.g. "January 7, 1990"; three-letter names were already taken by
            // the shape above.
            Pattern p6 = Pattern.compile("[A-Za-zÀ-ÖØ-öø-ÿ]+[\\s][0-9]{1,2}[,][\\s][0-9]{4}");
            Matcher m6 = p6.matcher(date);
            if (m6.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "MMMMM d, yyyy");
            }

            // Day before an abbreviated month, e.g. "7 May 1990".
            Pattern p7 = Pattern.compile("[0-9]{1,2}[\\s][A-Za-zÀ-ÖØ-öø-ÿ]{3}[\\s][0-9]{4}");
            Matcher m7 = p7.matcher(date);
            if (m7.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "d MMM yyyy");
            }

            // Same shape with a dot after the abbreviation, parsed with the same format string as
            // the shape above.
            Pattern p8 = Pattern.compile("[0-9]{1,2}[\\s][A-Za-zÀ-ÖØ-öø-ÿ]{3}[.][\\s][0-9]{4}");
            Matcher m8 = p8.matcher(date);
            if (m8.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "d MMM yyyy");
            }

            // Matches strings of the form "Tue May 07 00:00:00 MEZ 1990"; the zone abbreviations
            // MEZ and MESZ are rewritten as GMT offsets before the z field parses them.
            Pattern p9 = Pattern.compile("[a-zA-ZÀ-ÖØ-öø-ÿ]{3}[\\s]{1}[a-zA-ZÀ-ÖØ-öø-ÿ]{3}[\\s]{1}[0-9]+[\\s]{1}[0-9]{2}[:]{1}[0-9]{2}.*[0-9]{4}");
            Matcher m9 = p9.matcher(date);
            if (m9.matches()) {
                date = date.replace("MEZ", "GMT+01:00");
                date = date.replace("MESZ", "GMT+02:00");
                return getDateFromDateStringAndTryAllLocales(date, "EEE MMM dd HH:mm:ss z yyyy");
            }

            // Year-less "7 May"; passing false replaces the parsed year with yearWhenNoYearIsSet.
            Pattern p10 = Pattern.compile("[0-9]{1,2}[\\s]{1}[a-zA-ZÀ-ÖØ-öø-ÿ]{3}");
            Matcher m10 = p10.matcher(date);
            if (m10.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "dd MMM", false);
            }

            // Year-less day with a full month name, e.g. "7 January".
            Pattern p11 = Pattern.compile("[0-9]{1,2}[\\s]{1}[a-zA-ZÀ-ÖØ-öø-ÿ]+");
            Matcher m11 = p11.matcher(date);
            if (m11.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "dd MMMMM", false);
            }

            // Seven digits are read as yyyyMM plus a one-digit day: "1990057" becomes "199005" +
            // "0" + "7" = "19900507".
            Pattern p12 = Pattern.compile("[0-9]{7}");
            Matcher m12 = p12.matcher(date);
            if (m12.matches()) {
                String processedDate = date.substring(0, 6) + "0" + date.charAt(date.length() - 1);
                Calendar cal = DateFormatHelper.getDateFromString(processedDate, "yyyyMMdd");
                return DateFormatHelper.formatDateDefault(cal);
            }

            // Year-less "07.05", day first; the year is then replaced.
            Pattern p13 = Pattern.compile("[0-9]{1,2}[.][0-9]{1,2}");
            Matcher m13 = p13.matcher(date);
            if (m13.matches()) {
                String format = "dd.MM";
                Calendar cal = DateFormatHelper.getDateFromString(date, format);
                cal.set(Calendar.YEAR, DateFormatHelper.yearWhenNoYearIsSet);
                return DateFormatHelper.formatDateDefault(cal);
            }

            // Day, dot, space, month name, e.g. "7. Mai", year-less.
            Pattern p14 = Pattern.compile("[0-9]{1,2}[.]{1}[\\s]{1}[A-Za-zÀ-ÖØ-öø-ÿ]+");
            Matcher m14 = p14.matcher(date);
            if (m14.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "dd. MMMMM", false);
            }

            // A minus sign followed by 12 or 13 digits: the digits after the sign are used as
            // epoch milliseconds, e.g. "-631152000000" sets the time to 631152000000 ms in the
            // default time zone.
            Pattern p15 = Pattern.compile("[-]{1}[0-9]{12,13}");
            Matcher m15 = p15.matcher(date);
            if (m15.matches()) {
                Calendar cal = Calendar.getInstance();
                long time = Long.parseLong(date.substring(1));
                cal.setTimeInMillis(time);
                return DateFormatHelper.formatDateDefault(cal);
            }

            // Day, month word that may contain dots, year, e.g. "7 Sept. 1990".
            Pattern p16 = Pattern.compile("[0-9]{1,2}[\\s]{1}[a-zA-ZÀ-ÖØ-öø-ÿ.]+[\\s]{1}[0-9]{4}");
            Matcher m16 = p16.matcher(date);

            if (m16.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "dd MMM yyyy");

            }
            // Day glued to the month word, e.g. "7Mai 1990".
            Pattern p17 = Pattern.compile("[0-9]{1,2}[a-zA-ZÀ-ÖØ-öø-ÿ.]+[\\s]{1}[0-9]{4}");
            Matcher m17 = p17.matcher(date);

            if (m17.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "ddMMMMM yyyy");

            }

            // Year-less with a dash, read month first: "5-7" is May 7.
            Pattern p18 = Pattern.compile("[0-9]{1,2}[-]{1}[0-9]{1,2}");
            Matcher m18 = p18.matcher(date);

            if (m18.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "MM-dd", false);

            }

            // Slash form with an abbreviated month, e.g. "07/May/1990".
            Pattern p19 = Pattern.compile("[0-9]{1,2}[/]{1}[a-zA-ZÀ-ÖØ-öø-ÿ]{3}[/]{1}[0-9]{4}");
            Matcher m19 = p19.matcher(date);

            if (m19.matches()) {
                return getDateFromDateStringAndTryAllLocales(date, "dd/MMM/yyyy");

            }

        } catch (ParseException e) {

        }
        // Reached both when no shape matched and when the matched shape threw ParseException; the
        // trimmed string is what gets recorded.
        wrongDates.add(date);
        return null;
    }

    /**
     * Keeps the year found in the string.
     */
    private static String getDateFromDateStringAndTryAllLocales(String date, String format) throws ParseException {
        return getDateFromDateStringAndTryAllLocales(date, format, true);
    }

    /**
     * Tries Locale.getAvailableLocales in their returned order and keeps the first locale whose
     * parse throws nothing, so a month name is read under the first locale that accepts it. If
     * none does, the ParseException lets normalizeDate record the date. With useStandardYear false
     * the format has no year, so the year is overwritten with yearWhenNoYearIsSet.
     */
    private static String getDateFromDateStringAndTryAllLocales(String date, String format, boolean useStandardYear) throws ParseException {
        Calendar cal = null;
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                cal = DateFormatHelper.getDateFromString(date, format, locale);
                break;
            } catch (Exception e) {
            }
        }
        if (cal == null) {
            throw new ParseException("", 0);

        }
        if (!useStandardYear) {
            cal.set(Calendar.YEAR, DateFormatHelper.yearWhenNoYearIsSet);
        }
        return DateFormatHelper.formatDateDefault(cal);
    }

    /**
     * @param context
     * @return a map containing how many new events of each type got imported
     */
    private Map<String, Integer> importNewPhoneBookEventsAndUpdateExistingDates(final Context context) {
        // Matches each loaded contact event to a stored event by source id, type and name;
        // unmatched ones are saved as new events and matched ones take over the phone-book date.
        // The returned map has the keys "birthdays" and "anniversaries".
        Map<String, Integer> stats = new HashMap<>();
        ArrayList<TemporaryEvent> contactsWithBirthdayOrAnniversary = getContactsWithBirthdayOrAnniversary(context);
        // Sets the progress bounds used by the dialog text for this phase.
        amount = contactsWithBirthdayOrAnniversary.size();
        current = 0;
        int birthdays = 0;
        int anniversaries = 0;
        for (final TemporaryEvent contact :
                contactsWithBirthdayOrAnniversary) {
            current++;
            if (caller != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setContent(String.format(context.getString(R.string.dialog_import_phone_contacts_import_new), current, amount));
                    }
                });
            }
            Event existingEvent = EventDao.getWithPhoneBookConnectedEventBySourceIdAndTypeAndName(contact);
            if (existingEvent == null) {
                //new contact
                LH.log("new");

                // A null copy result is turned into an empty path, and an empty path then selects
                // NO_IMAGE_SET instead of IMPORTED_FROM_PHONEBOOK.
                String imagePath = FileHelper.copyContactImageToBirthdayFolder(context, contact.getId());
                if (imagePath == null) {
                    imagePath = "";
                }
                String contactInformation = ContactImportHelper.getContactInformationById(contact.getId(), context);
                ImageType imageType = ImageType.IMPORTED_FROM_PHONEBOOK;
                if (imagePath.equals("")) {
                    imageType = ImageType.NO_IMAGE_SET;
                }
                existingEvent = Event.getBluePrint(contact.getName(), contact.getEventType(), contact.getEventDate(),
                        imagePath, imageType, false, Source.PHONEBOOK, contact.getId(), contactInformation);
                EventDao.saveEventToDatabase(context, existingEvent);

                // Every event type other than BIRTHDAY, including "other" and custom dates, is
                // counted as an anniversary.
                if (contact.getEventType() == EventType.BIRTHDAY) {
                    birthdays++;
                } else {
                    anniversaries++;
                }
            } else {
                LH.log("edit it");

                existingEvent = EventDao.getWithPhoneBookConnectedEventBySourceIdAndTypeAndName(contact);
                // take over the date from the phone book
                if (contact.getEventDate() != null) {
                    // Matched events are changed only when the phone book supplied a date; a null
                    // date leaves the stored event untouched.
                    existingEvent.setDate(contact.getEventDate());
                    existingEvent.updateDateUniformed();

                    // Facebook and custom images are kept; any other image is replaced only when a
                    // new contact photo was copied.
                    if (ImageType.FACEBOOK_IMAGE != existingEvent.getImageType() && ImageType.CUSTOM_IMAGE != existingEvent.getImageType()) {
                        String imagePath = FileHelper.copyContactImageToBirthdayFolder(context, contact.getId());
                        if (imagePath == null) {
                            imagePath = "";

                        }
                        if (!imagePath.equals("")){
                            try {

                                // The old image file is deleted before the path is switched, and a
                                // failure to delete is ignored.
                                boolean deleted = new File(existingEvent.getImagePath()).delete();
                                LH.log("deleted image? " + deleted);
                            } catch (Exception e) {

                            }
                            existingEvent.setImagePath(imagePath);
                            existingEvent.setImageType(ImageType.IMPORTED_FROM_PHONEBOOK);
                        }

                    }


                    String contactInformation = ContactImportHelper.getContactInformationById(contact.getId(), context);
                    existingEvent.setContactInformation(contactInformation);
                    // Both ids are checked for Phone rows; if the stored id no longer has any and
                    // the phone-book id does, the stored source id is replaced.
                    boolean oldContactValid = contactIdValid(context, existingEvent.getSourceId());
                    boolean newContactValid = contactIdValid(context, contact.getId());
                    if (!oldContactValid && newContactValid) {
                        String sourceIdChanged = contact.getId();
                        if (Source.FACEBOOK_WITH_PHONE_CONTACT == existingEvent.getSource()) {
                            String facebookSourceId = existingEvent.getFacebookSourceId();
                            // Facebook-linked events keep their Facebook id after the contact id,
                            // e.g. contact "42" and Facebook id "abc" give "42##!##abc".
                            sourceIdChanged = contact.getId() + "##!##" + facebookSourceId;
                        }
                        existingEvent.setSourceId(sourceIdChanged);
                    }
                    // Writes the changed date, image, contact information and source id back in
                    // one update.
                    existingEvent.updateEditScreenChangesInDatabase();
                }
            }
        }
        LH.log("finished importing new");
        stats.put("birthdays", birthdays);
        stats.put("anniversaries", anniversaries);
        return stats;
    }


    /**
     * Updates image and contact information of all events connected to the phone book
     *
     * @param context context
     * @return number of updated events
     */
    private int updateExistingPhoneBookEvents(final Context context) {
        // Gathers every PHONEBOOK and FACEBOOK_WITH_PHONE_CONTACT event, refreshes its image (only
        // for phone-book images) and its contact information. The returned count is the number of
        // events visited, not the number that changed.
        ArrayList<Event> phoneBookEvents = EventDao.getEventsBySourceType(Source.PHONEBOOK, null);
        phoneBookEvents.addAll(EventDao.getEventsBySourceType(Source.FACEBOOK_WITH_PHONE_CONTACT, null));

        LH.log("found " + phoneBookEvents.size());
        amount = phoneBookEvents.size();
        current = 0;
        for (final Event event : phoneBookEvents) {
            current++;

            if (caller != null) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses the application context for the text, while the dialog itself is
                        // reached through the field.
                        String content = String.format(MyApplication.applicationContext.getString(R.string.dialog_import_phone_contacts_import_update), current, amount);
                        dialog.setContent(content);
                    }
                });
            }
            LH.log("found one to update");
            if (event.getImageType() == ImageType.IMPORTED_FROM_PHONEBOOK) {
                updateImage(context, event);
            }

            updateContactInformation(context, event);
        }
        return phoneBookEvents.size();
    }


    /**
     * Refreshes the contact information of an event from the phone book
     *
     * @param context context
     * @param event   event to update
     */
    private void updateContactInformation(Context context, Event event) {
        // Looks the details up by the event's stored source id and saves only the contact
        // information field.
        event.setContactInformation(ContactImportHelper.getContactInformationById(event.getSourceId(), context));
        event.updateContactInformationInDatabase();


    }

    /**
     * Updates the image of a contact
     */
    private void updateImage(Context context, Event event) {
        LH.log("Updating image..");

        // The new photo is stored first; the old file is deleted only after the new path has been
        // saved, and only when a non-empty new path exists.
        String newImagePath = FileHelper.copyContactImageToBirthdayFolder(context, event.getSourceId());
        String oldImagePath = event.getImagePath();
        LH.log(newImagePath);
        LH.log(oldImagePath);
        if (newImagePath != null && !newImagePath.equals("")) {
            event.setImagePath(newImagePath);
            event.updateImagePathInDatabase();
            boolean deleted = new File(oldImagePath).delete();
            LH.log("deleting old = " + deleted);

        }


    }

    /**
     * Shows a dialog with stats of current phone book import
     */
    private void showImportAndUpdateStats(final Context context, Map<String, Integer> stats) {
        // Anniversaries and events pick singular or plural text by comparing with 1, while
        // birthdays use the plurals resource; unboxing fails if any of the three keys is missing.
        String anniversariesText = stats.get("anniversaries") == 1 ? context.getString(R.string.word_anniversary) : context.getString(R.string.word_anniversary_plural);
        final String eventText = stats.get("updatedEvents") == 1 ? context.getString(R.string.word_event) : context.getString(R.string.word_event_plural);

        // The array order has to match the placeholders of dialog_phone_book_synced_message:
        // birthday count and word, anniversary count and word, updated count and word.
        Object[] objs = new Object[]{stats.get("birthdays"), context.getResources().getQuantityString(R.plurals.word_birthday,
                stats.get("birthdays")), stats.get("anniversaries"), anniversariesText, stats.get("updatedEvents"), eventText};
        final String msg = String.format(context.getString(R.string.dialog_phone_book_synced_message), objs);


        // Posted to the main looper because this runs on the worker thread.
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                new MaterialDialog.Builder(context)
                        .title(context.getString(R.string.dialog_phone_book_synced_title))
                        .content(msg)
                        .positiveText(android.R.string.ok)
                        .show();
            }
        });


    }

    /**
     * All queries read ContactsContract.Data with the same base projection. Event queries bind the
     * Event mimetype as the only argument and put the event type constant into the selection text.
     * The phone-number query has no selection, so it returns every Data row. Returns null for a
     * condition without a branch.
     */
    private Cursor getContactCursor(Context context, ContactQueryCondition condition) {
        Uri uri;
        Cursor phones;
        ContentResolver cr = context.getContentResolver();
        uri = ContactsContract.Data.CONTENT_URI;
        ArrayList<String> projectionItems = new ArrayList<>();
        String n = ContactsContract.Contacts.DISPLAY_NAME;
        projectionItems.add(n);
        projectionItems.add(ContactsContract.CommonDataKinds.Event.LABEL);
        String dId = ContactsContract.Data.CONTACT_ID;
        projectionItems.add(dId);
        String p = ContactsContract.Contacts.PHOTO_URI;
        projectionItems.add(p);
        String lookupKey = ContactsContract.Contacts.LOOKUP_KEY;
        projectionItems.add(lookupKey);
        String mimetypeEventColumn = ContactsContract.CommonDataKinds.Event.MIMETYPE;
        String[] arguments = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE};
        switch (condition) {
            case HAS_BIRTHDAY:
                projectionItems.add(ContactsContract.CommonDataKinds.Event.START_DATE);
                phones = cr.query(uri, projectionItems.toArray(new String[projectionItems.size()]),
                        mimetypeEventColumn + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY, arguments, null);

                break;
            case HAS_PHONE_NUMBER:
                String ph = ContactsContract.Data.HAS_PHONE_NUMBER;
                projectionItems.add(ph);
                phones = cr.query(uri, projectionItems.toArray(new String[projectionItems.size()]), null, null, null);
                break;
            case HAS_ANNIVERSARY:
                projectionItems.add(ContactsContract.CommonDataKinds.Event.START_DATE);
                phones = cr.query(uri, projectionItems.toArray(new String[projectionItems.size()]), mimetypeEventColumn + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY, arguments, null);
                break;
            case HAS_DATE_CUSTOM:
                projectionItems.add(ContactsContract.CommonDataKinds.Event.START_DATE);
                phones = cr.query(uri, projectionItems.toArray(new String[projectionItems.size()]), mimetypeEventColumn + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM, arguments, null);
                break;
            case HAS_DATE_OTHER:
                projectionItems.add(ContactsContract.CommonDataKinds.Event.START_DATE);
                phones = cr.query(uri, projectionItems.toArray(new String[projectionItems.size()]), mimetypeEventColumn + "= ? AND " + ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_OTHER, arguments, null);
                break;
            default:
                return null;
        }
        return phones;
    }


    /**
     * Returns the normalized start date of the first birthday row for the contact id, or null if
     * there is no such row or the date cannot be parsed (the raw date then also goes into
     * wrongDates).
     */
    public static String getBirthdayForPhoneBookId(Context context, String phoneBookId) {
        Uri uri;
        ContentResolver cr = context.getContentResolver();
        uri = ContactsContract.Data.CONTENT_URI;
        ArrayList<String> projectionItems = new ArrayList<>();
        String[] arguments = new String[]{ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, String.valueOf(phoneBookId)};
        String b = ContactsContract.CommonDataKinds.Event.START_DATE;
        projectionItems.add(b);
        String restriction = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        restriction += " AND " + ContactsContract.Data.CONTACT_ID + "= ?";
        String mimetypeEventColumn = ContactsContract.CommonDataKinds.Event.MIMETYPE;
        // The mimetype clause is put in front so its placeholder comes first, matching the order
        // of the arguments array: mimetype, then contact id.
        restriction = mimetypeEventColumn + "= ? AND " + restriction;
        Cursor phones = cr.query(uri, projectionItems.toArray(new String[projectionItems.size()]), restriction, arguments, null);
        // moveToFirst followed by isAfterLast detects an empty result before any column is read.
        phones.moveToFirst();
        if (phones.isAfterLast()) {
            phones.close();
            return null;
        }
        String birthdayDate = phones.getString(phones.getColumnIndex(b));
        phones.close();
        birthdayDate = normalizeDate(birthdayDate);
        return birthdayDate;
    }


    /**
     * @param i
     * @param context
     * @return contact object
     */
    public static TemporaryEvent readContactFromIntent(final Intent i, Context context) {
        // Reads the contact from the intent's data URI; any exception, including a missing URI,
        // gives null.
        try {
            return ContactImportHelper.obtainContactFromLocalUri(context, i.getData());
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Returns an empty string for a null contact instead of querying.
     */
    public static String getContactInformation(TemporaryEvent contact, Context context) {
        String contactInformation = "";
        if (contact != null) {
            contactInformation = ContactImportHelper.getContactInformationById(contact.getId(), context.getApplicationContext());
        }
        return contactInformation;
    }


    /**
     * True when at least one Phone row has this contact id, so a contact that still exists but has
     * no phone number also counts as not valid.
     */
    private static boolean contactIdValid(Context context, String id) {
        boolean valid = false;
        ContentResolver cr = context.getContentResolver();
        String id_Phone = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, id_Phone + " = ?", new String[]{id}, null);
        try {
            if (phones.moveToFirst()) {
                valid = true;
            }
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return valid;
    }

    private Cursor getContactsWithBirthdayCursor(Context context) {
        ContentResolver cr = context.getContentResolver();
        String dId = ContactsContract.Data.CONTACT_ID;
        String n = ContactsContract.Contacts.DISPLAY_NAME;
        String p = ContactsContract.Contacts.PHOTO_URI;
        String haspn = ContactsContract.Data.HAS_PHONE_NUMBER;
        String lookupKey = ContactsContract.Contacts.LOOKUP_KEY;
        String data1 = ContactsContract.Data.DATA1;
        String data2 = ContactsContract.Data.DATA2;
        String data3 = ContactsContract.Data.DATA3;
        String mimetype = ContactsContract.CommonDataKinds.Event.MIMETYPE;
        String[] projection = {n, dId, p, haspn, lookupKey, data1, data2, data3, mimetype};
        String where = ContactsContract.CommonDataKinds.Event.TYPE + "=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY;
        return cr.query(ContactsContract.Data.CONTENT_URI, projection, where, null, null);
    }
}
