/*
 * Small stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose
 * needed version no registry here serves; only the members this app calls. There is no ad service
 * behind it: no ad is ever shown, and every load reports a failure to the AdListener.
 */
package com.google.android.gms.ads;

/** One ad request; this app sends it without targeting. */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
