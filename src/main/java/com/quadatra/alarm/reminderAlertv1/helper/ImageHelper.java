/*
 * Turns an event's image path into a bitmap for image views and the widget. The target edge comes
 * from the view's layout size, the file is decoded with power-of-two subsampling, and the result
 * is cached under a key that changes when the file is rewritten. A missing or undecodable file
 * gives null, which image views replace with the default avatar. Decoding runs on the calling
 * thread, and only on a cache miss.
 */
package com.quadatra.alarm.reminderAlertv1.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadatra.alarm.reminderAlertv1.Event.Event;
import com.quadatra.alarm.reminderAlertv1.R;

import java.io.File;

/**
 * Event avatars and bitmap helpers. Avatars are decoded scaled down to about the size they are
 * shown at, and kept in a small memory cache, so list rows can bind them on the UI thread.
 */
public class ImageHelper {

    /**
     * Edge in pixels an avatar is decoded for when the view does not give a fixed size; it is the
     * size the app stores avatars in.
     */
    private static final int defaultDecodeSize = 300;

    /**
     * Decoded avatars by path, size and file date, so an overwritten file is decoded again. Sized
     * in kilobytes, at an eighth of the memory the app may use.
     */
    private static final LruCache<String, Bitmap> avatarCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Weighed in kilobytes to match the cache limit, and at least 1 so even a tiny
                    // bitmap counts. For example, a 300 x 300 ARGB_8888 bitmap is 360000 bytes,
                    // which weighs 351.
                    return Math.max(1, bitmap.getByteCount() / 1024);
                }
            };

    /**
     * Shows the event's image file if its path points to an existing file that decodes, otherwise
     * the default avatar.
     */
    public static void loadEventImageToImageView(Event event, ImageView imageView) {
        Bitmap bitmap = loadEventImage(event, getTargetSize(imageView));

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.drawable.avatar_default);
        }
    }

    /**
     * The event's image file decoded for about targetSize pixels, or null if it has none that
     * decodes (the home-screen widget shows it without an ImageView).
     */
    public static Bitmap loadEventImage(Event event, int targetSize) {
        Bitmap bitmap = null;
        String imagePath = event == null ? null : event.getImagePath();

        if (!TextUtils.isEmpty(imagePath)) {
            File imageFile = new File(imagePath);
            if (imageFile.isFile()) {
                // The modification time in the key makes a rewritten file miss the cache. The old
                // entry only leaves through LRU eviction.
                String key = imagePath + "|" + targetSize + "|" + imageFile.lastModified();
                bitmap = avatarCache.get(key);
                if (bitmap == null) {
                    // Failed decodes are not cached, so a bad file is read again on every bind.
                    bitmap = decodeScaled(imageFile, targetSize);
                    if (bitmap != null) {
                        avatarCache.put(key, bitmap);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Cuts the largest centred square out of the bitmap; a square bitmap is returned as it is.
     */
    public static Bitmap cropSquaredBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width == height) {
            return bitmap;
        }

        int edge = Math.min(width, height);
        // The offsets centre the square. For example, a 400 x 300 bitmap gives edge 300 and origin
        // (50, 0).
        return Bitmap.createBitmap(bitmap, (width - edge) / 2, (height - edge) / 2, edge, edge);
    }

    /**
     * The larger fixed edge of the view's layout size, or defaultDecodeSize when the view is sized
     * by its parent or content.
     */
    private static int getTargetSize(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        if (params != null && (params.width > 0 || params.height > 0)) {
            // MATCH_PARENT and WRAP_CONTENT are negative, so max picks the fixed edge. For
            // example, 120 by WRAP_CONTENT gives 120.
            return Math.max(params.width, params.height);
        }
        return defaultDecodeSize;
    }

    /**
     * Reads the image bounds first, then decodes with the largest power-of-two sample size that
     * keeps both edges at or above the target. Returns null if the file does not decode.
     */
    private static Bitmap decodeScaled(File imageFile, int targetSize) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only the size is read and no pixels are allocated.
            BitmapFactory.decodeFile(imageFile.getAbsolutePath(), bounds);
            // Non-positive bounds mean BitmapFactory could not read the file as an image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }

            int sampleSize = 1;
            // For example, a 2000 x 1500 image with target 300 steps from 1 to 2 to 4, since 8
            // would give a 250-pixel edge. It is then decoded at 500 x 375.
            while (bounds.outWidth / (sampleSize * 2) >= targetSize && bounds.outHeight / (sampleSize * 2) >= targetSize) {
                sampleSize *= 2;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        } catch (Exception | OutOfMemoryError e) {
            LH.log("avatar not decoded: " + e.getMessage());
            return null;
        }
    }
}
