/*
 * Refreshes each listed Facebook event from the database and decides whether it still lacks a
 * usable picture. If it does, it downloads the avatar through one shared OkHttp client into a
 * temporary .part file, checks that the bytes decode as a bitmap, and renames the file into place
 * before the path and type are written back. startPictureDownload drives the loop, reloadEvent and
 * needsPicture filter the events, and downloadPicture does the transfer. The volatile abort flag
 * is read both between events and between buffer reads, so an abort can cut a transfer short and
 * leave only the temp file to delete.
 */
package com.quadatra.alarm.reminderAlertv1.contactManagement;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.Event.ImageType;
import com.quadatra.alarm.reminderAlertv1.database.EventDao;
import com.quadatra.alarm.reminderAlertv1.helper.FacebookHelper;
import com.quadatra.alarm.reminderAlertv1.helper.FileHelper;
import com.quadatra.alarm.reminderAlertv1.helper.LH;
import com.quadatra.alarm.reminderAlertv1.helper.NotificationRecipient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the Facebook profile pictures of Facebook events that have no image yet into the
 * birthdays folder (fb_image_&lt;facebookId&gt;.jpg, the name EditEventActivity uses too) and stores
 * them as FACEBOOK_IMAGE. Runs on the caller's (worker) thread; setting pictureDownloadAborted stops
 * it before the next picture. When it has run through, the recipient gets
 * FACEBOOK_PICTURES_IMPORTED on the UI thread.
 */
public class FacebookImageAndNameImporter {

    /** Set from the UI thread to stop the download; no notification follows an abort. */
    public volatile boolean pictureDownloadAborted = false;

    /**
     * The list is only iterated; each entry only supplies the id and Facebook id that reloadEvent
     * looks up again.
     */
    private final ArrayList<Event> events;
    private final Activity activity;
    private final NotificationRecipient recipient;
    /**
     * One client serves every picture of a run. A connection that takes longer than 15 s to open,
     * or goes 30 s without data, raises an IOException, and only that picture is skipped.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    public FacebookImageAndNameImporter(ArrayList<Event> events, Activity activity, NotificationRecipient recipient) {
        this.events = events;
        this.activity = activity;
        this.recipient = recipient;
    }

    public void startPictureDownload() {
        // Counts only pictures that were actually stored; the value is only logged.
        int downloaded = 0;
        for (Event listedEvent : events) {
            // Checked before each event, so an abort normally lands between pictures;
            // downloadPicture checks it again inside the transfer.
            if (pictureDownloadAborted) {
                break;
            }
            // The list may predate changes made meanwhile (e.g. a contact photo set on save), so
            // the event is read again and skipped when it has an image by now.
            Event event = reloadEvent(listedEvent);
            if (event == null || !needsPicture(event)) {
                continue;
            }
            String facebookId = event.getFacebookSourceId();
            // The file name is fixed per Facebook id, so a later run for the same id writes over
            // the same file instead of adding copies.
            String destination = FileHelper.getBirthdaysFolderPath() + "/fb_image_" + facebookId + ".jpg";
            // The event changes only on true, which needs a successful response, a decodable image
            // and a completed rename. On false the image state is unchanged, so needsPicture still
            // holds and a later run tries again.
            if (downloadPicture(FacebookHelper.getAvatarUrl(facebookId), new File(destination))) {
                event.setImagePath(destination);
                event.setImageType(ImageType.FACEBOOK_IMAGE);
                // Path and type are set on the reloaded object first and then written to the
                // database in one call.
                event.updateImagePathInDatabase();
                downloaded++;
            }
        }
        LH.log("facebook pictures downloaded: " + downloaded);
        // Runs even after an abort, so pictures stored before the abort show up on the next list
        // read.
        EventListCache.instance.invalidate();

        // Without an activity there is no UI thread to post to, so such a run ends without
        // notifying anyone.
        if (!pictureDownloadAborted && recipient != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recipient.notifyDataReady(NotificationRecipient.NotificationCode.FACEBOOK_PICTURES_IMPORTED);
                }
            });
        }
    }

    /** The event's current row (active or not), or null when it is gone or has no Facebook id. */
    private Event reloadEvent(Event event) {
        String facebookId = event.getFacebookSourceId();
        if (facebookId == null || facebookId.equals("")) {
            return null;
        }
        // Several rows can share one Facebook id. Only the row with the listed event's id is
        // returned, so other events with the same Facebook id are not touched by this pass.
        for (Event current : EventDao.getFacebookEventsBySourceId(facebookId)) {
            if (current.getId() == event.getId()) {
                return current;
            }
        }
        return null;
    }

    /** No image yet, or a Facebook image whose file is missing. */
    private boolean needsPicture(Event event) {
        if (event.getImageType() == ImageType.NO_IMAGE_SET) {
            return true;
        }
        // Any image type other than these two is left alone, whatever the state of its file.
        return event.getImageType() == ImageType.FACEBOOK_IMAGE
                && (event.getImagePath() == null || !new File(event.getImagePath()).exists());
    }

    /**
     * Writes the picture to a temporary file first and keeps it only if it decodes as an image.
     */
    private boolean downloadPicture(String url, File destination) {
        // The .part file sits next to the destination, so the final rename stays inside the
        // birthdays folder.
        File temp = new File(destination.getPath() + ".part");
        Request request = new Request.Builder().url(url).build();
        // try-with-resources closes the response on every exit, including the early returns.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                LH.log("picture download failed: HTTP " + response.code());
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Thrown rather than returned, so the shared catch logs it and the finally
                    // block removes the partial file.
                    if (pictureDownloadAborted) {
                        throw new IOException("aborted");
                    }
                    out.write(buffer, 0, read);
                }
            }
            // inJustDecodeBounds reads only the header: the width and height are filled in without
            // allocating pixels, and they stay at zero or below when the bytes are no image.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(temp.getPath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                LH.log("picture download failed: no image");
                return false;
            }
            // An older picture for the same id is removed so the rename can take its name.
            if (destination.exists()) {
                destination.delete();
            }
            // A failed rename returns false and leaves the event unchanged; the finally block then
            // clears the temp file.
            return temp.renameTo(destination);
        } catch (IOException e) {
            LH.log("picture download failed: " + e.getMessage());
            return false;
        } finally {
            // After a successful rename the temp file no longer exists, so this only removes what
            // failed or aborted downloads left behind.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }
}
