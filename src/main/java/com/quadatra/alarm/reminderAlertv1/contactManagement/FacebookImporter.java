/*
 * Downloads the birthday feed over HTTP, reads it line by line as iCal into FeedEntry records, and
 * for each entry either inserts a new Event or renames an existing one through EventDao.
 * startImport chooses the thread: from the main thread it shows a loader and moves importFeed to a
 * new thread; otherwise importFeed runs inline. Every way importFeed can end (failed download,
 * text that is no calendar, or done) posts back to the main thread, dismisses the loader, and then
 * shows an error or notifies the recipient. parseFeed, facebookIdFromUid and FeedEntry.create are
 * package-visible statics that need no instance and no network.
 */
package com.quadatra.alarm.reminderAlertv1.contactManagement;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.EventType;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.Event.Source;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.DateFormatHelper;
import com.quadatra.alarm.reminderAlertv1.helper.Helper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Imports the birthdays of the personal Facebook birthday feed (an iCal file behind the stored
 * link). Each VEVENT becomes a Source.FACEBOOK event without image and without year: UID holds the
 * Facebook id, SUMMARY the name, DTSTART the day. A Facebook id already in the database only gets
 * its name updated. With an activity a loader and error messages are shown; without one (auto
 * sync) nothing is shown.
 */
public class FacebookImporter {

    /**
     * Matches an id made only of letters followed by digits, capturing the digits; "x123" gives
     * "123".
     */
    private static final Pattern NUMERIC_ID_WITH_PREFIX = Pattern.compile("^[A-Za-z]+([0-9]+)$");
    /**
     * Reads the first eight digits of a DTSTART as yyyy, MM and dd; anything after them, such as a
     * time part, is ignored.
     */
    private static final Pattern ICAL_DATE = Pattern.compile("^([0-9]{4})([0-9]{2})([0-9]{2}).*");

    private final Activity activity;
    private final NotificationRecipient recipient;
    private final String httpLink;
    /**
     * Set only when the import starts on the main thread with an activity; hideLoader reads and
     * clears it, always on the main thread.
     */
    private MaterialDialog loader;

    public FacebookImporter(Activity activity, NotificationRecipient recipient, String httpLink) {
        this.activity = activity;
        this.recipient = recipient;
        this.httpLink = httpLink;
    }

    /**
     * Called from the dialog (main thread) the import runs on a worker thread; called from a worker
     * thread (auto sync) it runs right there and returns when done.
     */
    public void startImport() {
        // Comparing loopers tells the main thread from any worker. Only the main-thread branch
        // shows a loader, since dialogs need that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (activity != null) {
                loader = DialogHelper.showLoader(activity.getString(R.string.dialog_sync_now), activity);
            }
            // A plain thread that is neither kept nor cancelled: the import goes on even if the
            // screen closes, which is why the finishing callbacks check isFinishing.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    importFeed();
                }
            }).start();
        } else {
            importFeed();
        }
    }

    private void importFeed() {
        String feed;
        try {
            // Any IOException, including a non-success status that downloadFeed turns into one,
            // ends the import before anything is written.
            feed = downloadFeed();
        } catch (IOException e) {
            LH.log("facebook feed download failed: " + e.getMessage());
            finishWithError(e.getMessage());
            return;
        }

        // A calendar with no usable events gives an empty list, not null. It passes through the
        // loop and still notifies FACEBOOK_IMPORTED with both counts at zero.
        ArrayList<FeedEntry> entries = parseFeed(feed);
        if (entries == null) {
            // Not an iCal file: the link does not lead to a birthday feed.
            LH.log("facebook feed invalid");
            finishWithInvalidLink();
            return;
        }

        int imported = 0;
        int updated = 0;
        for (FeedEntry entry : entries) {
            try {
                // Built before the existence check, so the same object feeds either the insert or
                // the name update.
                Event event = Event.getBluePrint(entry.name, EventType.BIRTHDAY, entry.date, "", ImageType.NO_IMAGE_SET,
                        false, Source.FACEBOOK, entry.facebookId, "");
                // Keyed on the Facebook id alone. A second entry with the same id in one feed
                // finds the row the first one saved and only updates the name.
                if (!EventDao.facebookEventExists(entry.facebookId)) {
                    // Without an activity the application context is used, so auto sync can save
                    // as well.
                    EventDao.saveEventToDatabase(activity != null ? activity : MyApplication.applicationContext, event);
                    imported++;
                } else {
                    EventDao.updateNameFromFacebookEvent(event);
                    updated++;
                }
            } catch (Exception e) {
                LH.log("facebook entry not imported: " + entry.facebookId + " " + e.getMessage());
            }
        }
        LH.log("facebook import done: " + imported + " new, " + updated + " known");

        // Invalidated on the worker before the notification is posted, so the recipient reads
        // fresh data.
        EventListCache.instance.invalidate();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideLoader();
                if (recipient != null) {
                    recipient.notifyDataReady(NotificationRecipient.NotificationCode.FACEBOOK_IMPORTED);
                }
            }
        });
    }

    private String downloadFeed() throws IOException {
        // A fresh client with OkHttp's default timeouts for each download.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(httpLink).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code());
            }
            // string() reads the whole body into memory at once.
            return response.body().string();
        }
    }

    /**
     * The birthday entries of an iCal text, or null when the text is no calendar. Entries without
     * UID, name or a readable DTSTART are skipped.
     */
    static ArrayList<FeedEntry> parseFeed(String feed) {
        // The text is recognised as a feed only by its VCALENDAR marker; anything else, such as an
        // HTML page, yields null and leads to the invalid-link dialog.
        if (feed == null || !feed.contains("BEGIN:VCALENDAR")) {
            return null;
        }
        ArrayList<FeedEntry> entries = new ArrayList<>();
        // Long lines are folded: a line starting with a space or tab continues the previous one.
        String unfolded = feed.replace("\r\n", "\n").replace('\r', '\n').replaceAll("\n[ \t]", "");

        // uid, summary and dtStart collect one VEVENT's properties and are reset at every BEGIN,
        // so nothing carries over from the previous event.
        boolean inEvent = false;
        String uid = null, summary = null, dtStart = null;
        for (String line : unfolded.split("\n")) {
            if (line.equals("BEGIN:VEVENT")) {
                inEvent = true;
                uid = null;
                summary = null;
                dtStart = null;
                continue;
            }
            // Each END turns the collected values into an entry; create drops it when a field is
            // missing or unreadable.
            if (line.equals("END:VEVENT")) {
                inEvent = false;
                FeedEntry entry = FeedEntry.create(uid, summary, dtStart);
                if (entry != null) {
                    entries.add(entry);
                }
                continue;
            }
            // Properties outside a VEVENT, such as the calendar's own header lines, are ignored.
            if (!inEvent) {
                continue;
            }
            // Only the first colon splits the line, so a value that contains colons stays whole.
            // "DTSTART;VALUE=DATE:…" gives the property "DTSTART;VALUE=DATE", which the ';' cut
            // below reduces to "DTSTART".
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            // The property name ends at the first ';' (parameters such as VALUE=DATE follow it).
            String property = line.substring(0, colon);
            int semicolon = property.indexOf(';');
            if (semicolon >= 0) {
                property = property.substring(0, semicolon);
            }
            String value = line.substring(colon + 1);
            // If a property appears twice in one event, the later value overwrites the earlier
            // one.
            switch (property) {
                case "UID":
                    uid = value.trim();
                    break;
                case "SUMMARY":
                    // Only SUMMARY is unescaped; UID and DTSTART are taken as they stand, trimmed.
                    summary = unescapeText(value).trim();
                    break;
                case "DTSTART":
                    dtStart = value.trim();
                    break;
                default:
                    break;
            }
        }
        return entries;
    }

    /** iCal TEXT escapes: \\ \; \, \n. */
    private static String unescapeText(String value) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A lone backslash at the very end fails the bounds check and is kept as it is.
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                // "A\, B" becomes "A, B" and "x\ny" becomes "x y": a line-break escape turns into
                // a space so the name stays on one line, and any other escaped character is kept
                // without its backslash.
                result.append(next == 'n' || next == 'N' ? ' ' : next);
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * The Facebook id of a UID: the part before '@', and of a letter prefix followed by digits
     * only the digits (the Graph avatar URL takes the numeric id).
     */
    static String facebookIdFromUid(String uid) {
        String id = uid;
        // "x123@y" is cut to "x123", and the pattern then reduces it to "123". An id that is not
        // letters followed by digits is returned unchanged after the '@' cut.
        int at = id.indexOf('@');
        if (at >= 0) {
            id = id.substring(0, at);
        }
        Matcher matcher = NUMERIC_ID_WITH_PREFIX.matcher(id);
        if (matcher.matches()) {
            id = matcher.group(1);
        }
        return id;
    }

    private void finishWithError(final String reason) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideLoader();
                // The activity is checked when the post runs on the main thread, so a screen
                // closed during the download gets no toast.
                if (activity != null && !activity.isFinishing()) {
                    String message = String.format(activity.getString(R.string.default_error_with_placeholder), reason);
                    Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void finishWithInvalidLink() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                hideLoader();
                if (activity != null && !activity.isFinishing()) {
                    DialogHelper.showMessageDialog(activity, R.string.dialog_fb_error_link_invalid_title,
                            R.string.dialog_fb_error_link_invalid_message, R.string.dialog_okay);
                }
            }
        });
    }

    private void hideLoader() {
        // The field is cleared, so a second call does nothing.
        if (loader != null) {
            loader.dismiss();
            loader = null;
        }
    }

    private void runOnMainThread(Runnable runnable) {
        // With an activity, its UI thread is used. Auto sync has no activity, so a main-looper
        // Handler posts instead; either way the recipient is called on the main thread.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** One birthday of the feed. */
    static final class FeedEntry {
        /**
         * Numeric wherever the UID allows it; see facebookIdFromUid.
         */
        final String facebookId;
        final String name;
        /**
         * Its year is always DateFormatHelper.yearWhenNoYearIsSet.
         */
        final GregorianCalendar date;

        private FeedEntry(String facebookId, String name, GregorianCalendar date) {
            this.facebookId = facebookId;
            this.name = name;
            this.date = date;
        }

        /**
         * The feed's DTSTART is the next occurrence, not the birth date, so the year is unknown
         * (DateFormatHelper.yearWhenNoYearIsSet). Returns null for an incomplete entry.
         */
        static FeedEntry create(String uid, String summary, String dtStart) {
            if (uid == null || uid.equals("") || summary == null || summary.equals("") || dtStart == null) {
                return null;
            }
            Matcher matcher = ICAL_DATE.matcher(dtStart);
            if (!matcher.matches()) {
                return null;
            }
            // group(1), the feed's year, is matched but never used.
            int month = Integer.parseInt(matcher.group(2));
            int day = Integer.parseInt(matcher.group(3));
            if (month < 1 || month > 12 || day < 1 || day > 31) {
                return null;
            }
            // The two-digit groups keep their leading zeros, so month 03 and day 05 give
            // yearWhenNoYearIsSet + "-03-05".
            String date = DateFormatHelper.yearWhenNoYearIsSet + "-" + matcher.group(2) + "-" + matcher.group(3);
            return new FeedEntry(facebookIdFromUid(uid), Helper.escapeString(summary), Helper.readSimpleDate(date));
        }
    }
}
