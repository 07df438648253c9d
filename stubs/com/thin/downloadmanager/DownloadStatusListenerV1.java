/*
 * Small stand-in for the ThinDownloadManager library (com.thin.downloadmanager), which no registry
 * here serves; only the members this app calls. Downloads for real by handing the request on to
 * okhttp on a background thread; the status callbacks arrive on the main thread.
 */
package com.thin.downloadmanager;

/** Status of one download, called on the main thread. */
public interface DownloadStatusListenerV1 {

    void onDownloadComplete(DownloadRequest downloadRequest);

    void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage);

    void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress);
}
