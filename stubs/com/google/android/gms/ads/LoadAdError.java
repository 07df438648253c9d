/*
 * Small stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), whose
 * needed version no registry here serves; only the members this app calls. There is no ad service
 * behind it: no ad is ever shown, and every load reports a failure to the AdListener.
 */
package com.google.android.gms.ads;

/** Why an ad did not load. */
public class LoadAdError {
    private final int code;
    private final String message;
    private final String domain;

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return "LoadAdError{code=" + code + ", message=" + message + ", domain=" + domain + "}";
    }
}
