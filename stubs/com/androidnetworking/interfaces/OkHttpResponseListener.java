/*
 * Small stand-in for the Fast Android Networking library (com.amitshekhar.android:android-networking),
 * which no registry here serves; only the members this app calls (helper/CrashHelper). Requests are
 * handed on to okhttp; results arrive on the main thread.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

/** Result of getAsOkHttpResponse, on the main thread. The response body is already read in. */
public interface OkHttpResponseListener {
    void onResponse(Response response);

    void onError(ANError anError);
}
