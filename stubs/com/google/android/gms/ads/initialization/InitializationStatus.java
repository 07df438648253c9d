/*
 * Small stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose
 * needed version no registry here serves; only the members this app calls. There is no ad service
 * behind it: no ad is ever shown, and every load reports a failure to the AdListener.
 */
package com.google.android.gms.ads.initialization;

/** The result of MobileAds.initialize: without an ad service there are no adapters. */
public class InitializationStatus {

    @Override
    public String toString() {
        return "InitializationStatus{adapters=[], adService=none}";
    }
}
