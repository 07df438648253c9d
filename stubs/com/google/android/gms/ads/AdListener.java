/*
 * Small stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose
 * needed version no registry here serves; only the members this app calls. There is no ad service
 * behind it: no ad is ever shown, and every load reports a failure to the AdListener.
 */
package com.google.android.gms.ads;

/** Callbacks of an AdView, all on the main thread; every one does nothing unless overridden. */
public abstract class AdListener {

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdSwipeGestureClicked() {
    }
}
