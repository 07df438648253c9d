/*
 * Small stand-in for the Fast Android Networking library (com.amitshekhar.android:android-networking),
 * which no registry here serves; only the members this app calls (helper/CrashHelper). Requests are
 * handed on to okhttp; results arrive on the main thread.
 */
package com.androidnetworking.error;

/** A failed request: a network error, or an answer with an HTTP error status (getErrorCode). */
public class ANError extends Exception {
    private final int errorCode;

    public ANError(Throwable cause) {
        super(cause);
        this.errorCode = 0;
    }

    public ANError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The HTTP status of the answer, 0 when there was none. */
    public int getErrorCode() {
        return errorCode;
    }
}
