/*
 * Small stand-in for the Fast Android Networking library (com.amitshekhar.android:android-networking),
 * which no registry here serves; only the members this app calls (helper/CrashHelper). Requests are
 * handed on to okhttp; results arrive on the main thread.
 */
package com.androidnetworking.common;

/** Urgency of a request; higher ones leave the queue first. */
public enum Priority {
    LOW,
    MEDIUM,
    HIGH,
    IMMEDIATE
}
