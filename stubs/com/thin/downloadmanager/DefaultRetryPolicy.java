/*
 * Small stand-in for the ThinDownloadManager library (com.thin.downloadmanager), which no registry
 * here serves; only the members this app calls. Downloads for real by handing the request on to
 * okhttp on a background thread; the status callbacks arrive on the main thread.
 */
package com.thin.downloadmanager;

/**
 * How long a try may take and how often a failed download is tried again: 5 s timeout, one retry,
 * the timeout growing by the backoff factor with each retry.
 */
public class DefaultRetryPolicy {
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    private static final int DEFAULT_MAX_RETRIES = 1;
    private static final float DEFAULT_BACKOFF_MULTIPLIER = 1f;

    private final int initialTimeoutMs;
    private final int maxRetries;
    private final float backoffMultiplier;

    public DefaultRetryPolicy() {
        this.initialTimeoutMs = DEFAULT_TIMEOUT_MS;
        this.maxRetries = DEFAULT_MAX_RETRIES;
        this.backoffMultiplier = DEFAULT_BACKOFF_MULTIPLIER;
    }

    int getMaxRetries() {
        return maxRetries;
    }

    /** The timeout of the given try, 0 being the first. */
    int getTimeoutMs(int attempt) {
        float timeout = initialTimeoutMs;
        for (int i = 0; i < attempt; i++) {
            timeout += timeout * backoffMultiplier;
        }
        return Math.round(timeout);
    }
}
