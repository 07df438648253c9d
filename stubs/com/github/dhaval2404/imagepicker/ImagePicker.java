/*
 * Small stand-in for the ImagePicker library (com.github.dhaval2404:imagepicker), which no registry
 * here serves; only the members this app calls. It opens the system image picker and hands the
 * caller a cropped, size-limited, compressed copy of the picked image as a file Uri, delivered to
 * the caller's onActivityResult with ImagePicker.REQUEST_CODE (2404).
 */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.Intent;

/** Entry point: ImagePicker.with(activity)...start(). */
public class ImagePicker {
    /** The request code the result arrives with. */
    public static final int REQUEST_CODE = 2404;

    static final String EXTRA_CROP_X = "extra.crop_x";
    static final String EXTRA_CROP_Y = "extra.crop_y";
    static final String EXTRA_MAX_SIZE_KB = "extra.max_size_kb";
    static final String EXTRA_MAX_WIDTH = "extra.max_width";
    static final String EXTRA_MAX_HEIGHT = "extra.max_height";

    private ImagePicker() {
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private float cropX = 0f;
        private float cropY = 0f;
        private long maxSizeKb = 0;
        private int maxWidth = 0;
        private int maxHeight = 0;

        Builder(Activity activity) {
            this.activity = activity;
        }

        /** Crops the picked image to the aspect ratio x:y (centre crop). */
        public Builder crop(float x, float y) {
            // This stub never shows a crop screen. ImagePickerActivity centre-crops the picked
            // image to x:y by itself, while the real library lets the user choose the crop.
            this.cropX = x;
            this.cropY = y;
            return this;
        }

        /** Picks from the gallery (the only source this stand-in offers). */
        public Builder galleryOnly() {
            return this;
        }

        /** Lowers the JPEG quality until the file is at most this many kilobytes. */
        public Builder compress(int maxSizeKb) {
            this.maxSizeKb = maxSizeKb;
            return this;
        }

        /** Scales the image down to fit into width x height pixels. */
        public Builder maxResultSize(int width, int height) {
            this.maxWidth = width;
            this.maxHeight = height;
            return this;
        }

        public void start() {
            Intent intent = new Intent(activity, ImagePickerActivity.class);
            intent.putExtra(EXTRA_CROP_X, cropX);
            intent.putExtra(EXTRA_CROP_Y, cropY);
            intent.putExtra(EXTRA_MAX_SIZE_KB, maxSizeKb);
            intent.putExtra(EXTRA_MAX_WIDTH, maxWidth);
            intent.putExtra(EXTRA_MAX_HEIGHT, maxHeight);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }
}
