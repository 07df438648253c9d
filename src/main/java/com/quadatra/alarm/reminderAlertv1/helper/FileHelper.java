/*
 * Manages the app's image folder inside the app-specific external files directory. Contact photos
 * and picked files are copied into it under random names and scaled to 300×300 JPEG data.
 * getBirthdaysFolderPath creates the folder and its .nomedia marker when the folder is missing,
 * and the copy routines build their destinations through it. Other routines square and scale
 * images for display, share a file through a chooser, copy plain and database files, delete
 * folders recursively, and migrate avatars from the old shared-storage folder while writing a log.
 * The static paths are computed at class load from MyApplication.applicationContext, which must
 * already be set by then.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.Event.EventListCache;
import com.quadatra.alarm.reminderAlertv1.MyApplication;
import com.quadatra.alarm.reminderAlertv1.R;
import com.quadatra.alarm.reminderAlertv1.helper.dialogs.DialogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class FileHelper {

    /**
     * Cached File for folderPath, created on the first call of getBirthdaysFolderPath.
     */
    private static File folder;

    /**
     * Edge length in pixels of the square images both copy routines produce.
     */
    private static final int eventImageSize = 300;
    public static final String folderName = "Birthdays-App";
    public static final String folderPath = MyApplication.applicationContext.getExternalFilesDir(null).getPath() + "/" + folderName;
    /**
     * Former location in shared external storage; moveAvatarsToNewStorage uses it only to spot
     * avatar paths that still need migrating.
     */
    public static final String oldFolderPath = Environment.getExternalStorageDirectory().getPath() + "/" + folderName;
    public static final String storagePath = MyApplication.applicationContext.getExternalFilesDir(null).getPath();
    /**
     * Request code under which shareFile starts the chooser, so the activity's result handler can
     * recognise it.
     */
    public static int shareFileRequestCode = 102;


    /**
     * Returns the new file path, or "" when the contact has no photo or writing fails.
     */
    public static String copyContactImageToBirthdayFolder(Context context, String contactId) {
        String destinationPath = "";

        InputStream photoStream = null;
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = null;
        FileOutputStream fStream = null;

        try {
            // contactId must parse as a number; it is appended to the contacts URI to open that
            // contact's photo stream, which is null when the contact has none.
            photoStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, new Long(contactId)));
            if (photoStream != null) {
                bitmap = BitmapFactory.decodeStream(photoStream);
                // Scaled straight to 300×300 without keeping the aspect ratio, so a 640×480 photo
                // is squeezed more horizontally than vertically.
                bitmap = Bitmap.createScaledBitmap(bitmap, eventImageSize, eventImageSize, false);

                // No source name is given, so there is no dot and the extension falls back to jpg,
                // matching the JPEG bytes compressed below.
                String fileEnding = getFileExtensionFromUri("");
                destinationPath = FileHelper.getBirthdaysFolderPath() + "/" + getRandomFileName() + "." + fileEnding;
                File destinationFile = new File(destinationPath);

                destinationFile.createNewFile();

                baos = new ByteArrayOutputStream();
                // Quality 75 of 100; the whole compressed image is held in memory and written in
                // one call.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                byte[] imageData = baos.toByteArray();

                fStream = new FileOutputStream(destinationFile);
                fStream.write(imageData);
                fStream.flush();
            }
        } catch (IOException e) {
            return "";
        }
        finally {
            // Cleanup runs on success and failure alike, and the bitmap is recycled here because
            // nothing returns it.
            try {
                if(photoStream != null)
                    photoStream.close();
                if(baos != null)
                    baos.close();
                if(fStream != null)
                    fStream.close();
                if(bitmap != null)
                    bitmap.recycle();
            }
            //ignore this, if the object isn't initialised yet
            catch (Exception e){}
        }

        return destinationPath;
    }

    /**
     * Copies sourcePath into the folder under a random name, then resizes it in place; returns the
     * new path, or "" when copying or resizing fails.
     */
    public static String copyFileToBirthdayFolder(String sourcePath, Context context) {
        // The text after the last dot becomes the extension, so "/sdcard/DCIM/pic.png" gives
        // "png".
        String fileEnding = getFileExtensionFromUri(sourcePath);
        String destinationPath = getBirthdaysFolderPath() + "/" + getRandomFileName() + "." + fileEnding;

        BufferedInputStream inputStream = null;
        BufferedOutputStream outputStream = null;

        try {
            File temp = new File(destinationPath);
            temp.createNewFile();

            inputStream = new BufferedInputStream(new FileInputStream(sourcePath));
            outputStream = new BufferedOutputStream(new FileOutputStream(destinationPath, false));

            // Streams in 1 KB chunks until read returns -1, so the source is never loaded whole.
            byte[] buf = new byte[1024];
            int length;
            while ((length = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, length);
            }
        } catch (IOException e) {
            return "";
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                //ignore
            }
        }

        // resizeFile signals failure by throwing, and this catch turns that into the "" result.
        try{
            //resize the file to save up memory
            resizeFile(destinationPath, eventImageSize);
        }
        catch(Exception e){
            return "";
        }

        return destinationPath;
    }

    /**
     * Scales to size×size, writes the result as quality-100 JPEG to temp.jpg in the folder, then
     * renames it over filePath, so the file holds JPEG data whatever its extension.
     */
    private static void resizeFile(String filePath, int size){
        Bitmap image = BitmapFactory.decodeFile(filePath);
        Bitmap finalImage = Bitmap.createScaledBitmap(image, size, size, false);

        File newImg = new File(getBirthdaysFolderPath(), "temp.jpg");

        //write to tmp file
        FileOutputStream outStream = null;
        try{
            outStream = new FileOutputStream(newImg);
            finalImage.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            image.recycle();
            finalImage.recycle();
        }
        catch (Exception e){
            // The caller returns "", and the copy is not replaced by a partial file.
            try { if (outStream != null) outStream.close(); } catch (IOException ignored) {}
            throw new RuntimeException(e);
        }

        //rename tmp file -> overwrite old file
        newImg.renameTo(new File(filePath));
    }

    /**
     * Creates the folder and its .nomedia file only when the folder is missing, then always
     * returns the constant folderPath.
     */
    public static String getBirthdaysFolderPath() {
        if (folder == null)
            folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdirs();
            // createNoMediaFile calls back into this method, but the folder now exists, so that
            // nested call returns without recursing further.
            createNoMediaFile();
        }
        return folderPath;
    }

    public static String getStoragePath() {
        return storagePath;
    }

    /**
     * An empty .nomedia file tells media scanners to skip the folder, keeping these images out of
     * gallery apps; failure to create it is ignored.
     */
    public static void createNoMediaFile(){
        try{
            File file = new File(getBirthdaysFolderPath() + "/" + ".nomedia");
            file.createNewFile();
        }
        catch (IOException e){
            //ignore
        }
    }

    private static String getFileExtensionFromUri(String uri) {
        String extension = uri.substring(uri.lastIndexOf(".") + 1);
        if(extension.equals(""))
            extension = "jpg";
        return extension;
    }

    /**
     * Non-square images are cropped to a square first, so scaling to imageSize×imageSize does not
     * distort them; scaling is filtered. A failed decode or any other exception yields null.
     */
    public static Bitmap getSquaredBitmapFromPath(String imagePath, int imageSize) {
        try {
            File imageFile = new File(imagePath);

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();

            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bmOptions);

            if (bitmap.getWidth() != bitmap.getHeight())
                bitmap = ImageHelper.cropSquaredBitmap(bitmap);
            bitmap = Bitmap.createScaledBitmap(bitmap, imageSize, imageSize, true);

            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Depth-first: children are removed before their directory, because a directory deletes only
     * when empty; individual delete results are not checked.
     */
    public static void deleteFolder(File fileOrDirectory) {
        File[] files = fileOrDirectory.listFiles();
        if(files!=null) { //null if this is not a directory
            for(File f: files) {
                if(f.isDirectory()) {
                    deleteFolder(f);
                } else {
                    f.delete();
                }
            }
        }
        // Also covers a plain file argument, which is simply deleted here.
        fileOrDirectory.delete();
    }

    /**
     * Starts a chooser for ACTION_SEND with the file as EXTRA_STREAM; the result comes back under
     * shareFileRequestCode.
     */
    public static void shareFile(Activity activity, String imagePath, String mimeType, String title){
        try {
            File file = new File(imagePath);

            Uri uri;
            if (AndroidVersionHelper.supportsNougat()) {
                uri = FileProvider.getUriForFile(activity, "com.quadatra.alarm.reminderAlertv1.provider", file);
            } else {
                uri = Uri.fromFile(file);
            }

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            // Lets the receiving app read the content URI.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType(mimeType);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            activity.startActivityForResult(Intent.createChooser(shareIntent, title), shareFileRequestCode);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getString(R.string.no_application_found_for_sharing), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // Any other failure, such as a path outside the provider's configured roots, is shown
            // with its message.
            Toast.makeText(activity, "Please contact the support: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the whole file with one channel transfer starting at position 0; destFile is created
     * or truncated, and IOException yields false.
     */
    public static boolean copyFile(File sourceFile, File destFile) {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
            // Closing here and again in finally is harmless, since closing an already closed
            // channel has no effect.
            source.close();
            destination.close();
            return true;
        } catch (IOException e) {
            LH.log("exception");
            LH.log(e.getMessage());
            return false;
        } finally {
            try {
                if (source != null) source.close();
                if (destination != null) destination.close();
            } catch (IOException e) {
                //ignore
            }
        }
    }

    /**
     * Once the source is open, deletes the destination, then streams the source into the same
     * path. Returns false when the copy fails.
     */
    public static boolean copyDatabaseFile(File source, File destination){
        // The path is kept so the output stream can reopen the same location after the delete.
        String originalDatabasePath = destination.getPath();

        InputStream myInput = null;
        OutputStream myOutput = null;

        try {
            // Opening the source first means a missing source throws before the destination is
            // deleted, leaving the destination intact.
            myInput = new FileInputStream(source);
            destination.delete();
            myOutput = new FileOutputStream(originalDatabasePath);
            // transfer bytes from the inputfile to the outputfile
            final byte[] buffer = new byte[1024];
            int length;
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            // Close and clear the streams
            myOutput.flush();
            myOutput.close();
            myInput.close();

            LH.log("destination DB exists? " + destination.exists());
            LH.log("size after " + destination.length());
            LH.log("writing done");
        } catch (Exception e) {
            LH.log("error");
            LH.log(e.getMessage());
            return false;
        } finally {
            try {
                if (myInput != null) myInput.close();
                if (myOutput != null) myOutput.close();
            } catch (IOException e) {
                //ignore
            }
        }

        return true;
    }

    /**
     * Runs in the background behind a loader; each event whose image path lies under oldFolderPath
     * is copied into the new folder and its stored path updated, and a log of every event's
     * original path is written.
     */
    public static void moveAvatarsToNewStorage(Activity activity){
        MaterialDialog loader = DialogHelper.showLoader(activity.getString(R.string.loader_moving_avatars), activity);

        new Thread(() -> {
            try {
                Thread.sleep(1000);
            }
            catch (Exception e){}

            ArrayList<String> results = new ArrayList<>();
            for(Event event : EventListCache.instance.getAllEventList()) {
                // Records the path before any migration as id, the separator "#-##-#", then the
                // path, so event 7 at "/x/a.jpg" gives "7#-##-#/x/a.jpg".
                results.add(event.getId() + "#-##-#" + event.getImagePath());

                // The copy and the database update for each event run on the UI thread; this loop
                // only posts them.
                activity.runOnUiThread(() -> {
                    //move avatar image if there is one
                    if(event.getImagePath() != null && event.getImagePath().contains(oldFolderPath)){
                        String migratedPath = moveSingleAvatarImageToNewFileLocation(event.getImagePath());
                        // A failed copy returns "", and the event keeps its old path.
                        if(!migratedPath.equals("")) {
                            event.setImagePath(migratedPath);
                            event.updateImagePathInDatabase();
                        }
                    }
                });
            }

            try{
                //write log file
                File logFile = new File(getBirthdaysFolderPath() + "/avatar-migration-log.txt");
                // Any previous log is replaced, so the file lists only this run's events, one per
                // line.
                if(logFile.exists())
                    logFile.delete();
                logFile.createNewFile();
                FileWriter log = new FileWriter(logFile);
                log.write(TextUtils.join("\n", results));
                log.close();
            }
            catch (Exception e){}

            // Posted after all per-event tasks, and posted tasks run in order, so the loader hides
            // only after every queued migration has run.
            activity.runOnUiThread(() -> loader.hide());
        }).start();
    }

    /**
     * Current time in milliseconds followed by a random number from 0 to 999, without padding; for
     * example, 1000 ms and 42 give "100042".
     */
    private static String getRandomFileName() {
        String nameField = "";
        Calendar c = Calendar.getInstance();
        nameField += c.getTimeInMillis();

        Random r = new Random();
        nameField += r.nextInt(1000);
        return nameField;
    }

    /**
     * Copies rather than moves, so the old file stays in place; returns the new path, or "" when
     * the copy fails.
     */
    private static String moveSingleAvatarImageToNewFileLocation(String path){
        String migratedPath = copyFileToBirthdayFolder(path, MyApplication.applicationContext);
        LH.log("Moved from: " + path);
        LH.log("To: " + migratedPath);
        return migratedPath;
    }
}
