/*
 * Small stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose
 * needed version no registry here serves; only the members this app calls. There is no ad service
 * behind it: no ad is ever shown, and every load reports a failure to the AdListener.
 */
package com.google.android.gms.ads;

import android.content.Context;

/** Width and height of a banner in dp. */
public class AdSize {
    private static final int MIN_ANCHORED_HEIGHT = 50;
    private static final int MAX_ANCHORED_HEIGHT = 90;

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * An anchored adaptive banner for the given width in dp: the height keeps the 320x50 banner
     * ratio, bounded to 50..90 dp.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int height = Math.round(width * 50f / 320f);
        height = Math.max(MIN_ANCHORED_HEIGHT, Math.min(MAX_ANCHORED_HEIGHT, height));
        return new AdSize(width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height + "_as";
    }
}
