/*
 * Small stand-in for the Fast Android Networking library (com.amitshekhar.android:android-networking),
 * which no registry here serves; only the members this app calls (helper/CrashHelper). Requests are
 * handed on to okhttp; results arrive on the main thread.
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/** Entry point for building requests. */
public class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static ANRequest.PostRequestBuilder post(String url) {
        return new ANRequest.PostRequestBuilder(url);
    }
}
