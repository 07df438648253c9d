/*
 * Decodes drawable resources at their stored pixel size instead of scaling them to screen density.
 * A static block picks one implementation by SDK level: below Donut a plain decode, otherwise a
 * decode with inScaled turned off, creating options when none are passed. setDensity forwards to
 * the same choice, and on newer SDKs it marks the bitmap as having no density.
 */
package com.quadatra.alarm.reminderAlertv1.cards;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

public abstract class UnscaledBitmapLoader {

    public static boolean canScale = true;
    public static final UnscaledBitmapLoader instance;

    abstract Bitmap load(Resources res, int resId, BitmapFactory.Options opts);

    abstract void setDen(Bitmap bitmap);

    static {
        canScale = Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.DONUT;
        instance = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.DONUT ? new Old() : new New();
    }

    private static class Old extends UnscaledBitmapLoader {
        @Override
        Bitmap load(Resources res, int resId, BitmapFactory.Options opts) {
            return BitmapFactory.decodeResource(res, resId, opts);
        }

        @Override
        void setDen(Bitmap bitmap) { }
    }

    private static class New extends UnscaledBitmapLoader {
        @Override
        Bitmap load(Resources res, int resId, BitmapFactory.Options opts) {
            if (opts == null) {
                opts = new BitmapFactory.Options();
            }
            // Writes into options the caller passed, not just a fresh copy.
            opts.inScaled = false;
            return BitmapFactory.decodeResource(res, resId, opts);
        }

        @Override
        void setDen(Bitmap bitmap) {
            bitmap.setDensity(Bitmap.DENSITY_NONE);
        }
    }

    public static Bitmap loadFromResource(final Resources res, final int resId, final BitmapFactory.Options options) {
        return instance.load(res, resId, options);
    }

    public static void setDensity(Bitmap bitmap) {
        instance.setDen(bitmap);
    }

}
