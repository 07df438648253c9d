/*
 * Small stand-in for the ImagePicker library (com.github.dhaval2404:imagepicker), which no registry
 * here serves; only the members this app calls. It opens the system image picker and hands the
 * caller a cropped, size-limited, compressed copy of the picked image as a file Uri, delivered to
 * the caller's onActivityResult with ImagePicker.REQUEST_CODE (2404).
 */
package com.github.dhaval2404.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Invisible activity between the caller and the system picker: it starts ACTION_GET_CONTENT for
 * image/*, turns the picked content into a JPEG file in the app's cache (cropped, scaled and
 * compressed as the builder asked) and returns RESULT_OK with that file's Uri as data, or
 * RESULT_CANCELED.
 */
public class ImagePickerActivity extends Activity {
    private static final String TAG = "ImagePicker";
    private static final int PICK_REQUEST_CODE = 4101;
    private static final String STATE_PICKER_STARTED = "state.picker_started";

    private boolean pickerStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickerStarted = savedInstanceState != null && savedInstanceState.getBoolean(STATE_PICKER_STARTED, false);
        if (!pickerStarted) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(pick, PICK_REQUEST_CODE);
                pickerStarted = true;
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no image picker found", e);
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PICKER_STARTED, pickerStarted);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_REQUEST_CODE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            File result = processImage(data.getData());
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(result)));
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "could not read the picked image", e);
            // An image that cannot be read comes back as RESULT_CANCELED in this stub. The real
            // library answers with ImagePicker.RESULT_ERROR and an error message.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private File processImage(Uri source) throws IOException {
        Intent intent = getIntent();
        float cropX = intent.getFloatExtra(ImagePicker.EXTRA_CROP_X, 0f);
        float cropY = intent.getFloatExtra(ImagePicker.EXTRA_CROP_Y, 0f);
        long maxSizeKb = intent.getLongExtra(ImagePicker.EXTRA_MAX_SIZE_KB, 0);
        int maxWidth = intent.getIntExtra(ImagePicker.EXTRA_MAX_WIDTH, 0);
        int maxHeight = intent.getIntExtra(ImagePicker.EXTRA_MAX_HEIGHT, 0);

        Bitmap bitmap = decode(source, maxWidth, maxHeight);
        if (cropX > 0 && cropY > 0) {
            bitmap = centerCrop(bitmap, cropX / cropY);
        }
        if (maxWidth > 0 && maxHeight > 0) {
            bitmap = scaleToFit(bitmap, maxWidth, maxHeight);
        }

        // quality goes down in steps until the file fits into maxSizeKb
        byte[] jpeg;
        int quality = 100;
        while (true) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
            jpeg = bytes.toByteArray();
            if (maxSizeKb <= 0 || jpeg.length <= maxSizeKb * 1024 || quality <= 10) {
                break;
            }
            quality -= 10;
        }
        bitmap.recycle();

        File folder = new File(getCacheDir(), "image_picker");
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        }
        return file;
    }

    /** Decodes with a power-of-two sample size that keeps the image at least maxWidth x maxHeight. */
    private Bitmap decode(Uri source, int maxWidth, int maxHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openInput(source)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("not an image: " + source);
        }
        int sampleSize = 1;
        if (maxWidth > 0 && maxHeight > 0) {
            while (bounds.outWidth / (sampleSize * 2) >= maxWidth && bounds.outHeight / (sampleSize * 2) >= maxHeight) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream in = openInput(source)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            throw new IOException("cannot decode " + source);
        }
        return bitmap;
    }

    private InputStream openInput(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        if (in == null) {
            throw new IOException("cannot open " + source);
        }
        return in;
    }

    private static Bitmap centerCrop(Bitmap bitmap, float ratio) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = Math.round(width / ratio);
        if (cropHeight > height) {
            cropHeight = height;
            cropWidth = Math.round(height * ratio);
        }
        if (cropWidth == width && cropHeight == height) {
            return bitmap;
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
        if (cropped != bitmap) {
            bitmap.recycle();
        }
        return cropped;
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
