/*
 * Small stand-in for the ThinDownloadManager library (com.thin.downloadmanager), which no registry
 * here serves; only the members this app calls. Downloads for real by handing the request on to
 * okhttp on a background thread; the status callbacks arrive on the main thread.
 */
package com.thin.downloadmanager;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Queues downloads and runs them on background threads (higher priority first), writing each to
 * a temporary file that replaces the destination once complete.
 */
public class ThinDownloadManager {
    /** Error codes given to onDownloadFailed: an HTTP status code, or one of these. */
    public static final int ERROR_DOWNLOAD_FAILED = 1001;
    public static final int ERROR_FILE_ERROR = 1002;

    private static final int THREADS = 2;
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final AtomicInteger NEXT_SEQUENCE = new AtomicInteger(0);
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ThinDownloadManager-" + count.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        }
    });

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ThinDownloadManager() {
    }

    /** Queues the request and returns its download id. */
    public int add(DownloadRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("DownloadRequest cannot be null");
        }
        if (request.getDestinationURI() == null || request.getDestinationURI().getPath() == null) {
            throw new IllegalArgumentException("DownloadRequest needs a destination URI");
        }
        int id = NEXT_ID.getAndIncrement();
        EXECUTOR.execute(new DownloadTask(request, NEXT_SEQUENCE.getAndIncrement()));
        return id;
    }

    private final class DownloadTask implements Runnable, Comparable<DownloadTask> {
        private final DownloadRequest request;
        private final int sequence;

        DownloadTask(DownloadRequest request, int sequence) {
            this.request = request;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(DownloadTask other) {
            int byPriority = other.request.getPriority().ordinal() - request.getPriority().ordinal();
            return byPriority != 0 ? byPriority : sequence - other.sequence;
        }

        @Override
        public void run() {
            DefaultRetryPolicy retryPolicy = request.getRetryPolicy() != null ? request.getRetryPolicy() : new DefaultRetryPolicy();
            int errorCode = ERROR_DOWNLOAD_FAILED;
            String errorMessage = null;
            for (int attempt = 0; attempt <= retryPolicy.getMaxRetries(); attempt++) {
                try {
                    download(retryPolicy.getTimeoutMs(attempt));
                    postComplete();
                    return;
                } catch (HttpError e) {
                    errorCode = e.code;
                    errorMessage = e.getMessage();
                    // Client errors will not change with another try.
                    if (e.code >= 400 && e.code < 500) {
                        break;
                    }
                } catch (FileError e) {
                    errorCode = ERROR_FILE_ERROR;
                    errorMessage = e.getMessage();
                    break;
                } catch (IOException e) {
                    errorCode = ERROR_DOWNLOAD_FAILED;
                    errorMessage = e.getMessage();
                }
            }
            postFailed(errorCode, errorMessage);
        }

        private void download(int timeoutMs) throws IOException {
            // This stub fetches through okhttp, building a client per try that carries that try's
            // timeout, whereas the ThinDownloadManager library opens its own HttpURLConnection for
            // each download.
            OkHttpClient client = CLIENT.newBuilder()
                    .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build();
            Request httpRequest = new Request.Builder().url(request.getUri().toString()).build();
            File destination = new File(request.getDestinationURI().getPath());
            File temp = new File(destination.getPath() + ".download");
            try (Response response = client.newCall(httpRequest).execute()) {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    throw new HttpError(response.code(), "HTTP " + response.code() + " " + response.message());
                }
                File parent = destination.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new FileError("Cannot create folder " + parent);
                }
                long total = body.contentLength();
                long done = 0;
                int lastProgress = -1;
                try (InputStream in = body.byteStream(); OutputStream out = openOutput(temp)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        int progress = total > 0 ? (int) (done * 100 / total) : 0;
                        if (total > 0 && progress != lastProgress) {
                            lastProgress = progress;
                            postProgress(total, done, progress);
                        }
                    }
                }
                if (destination.exists() && !destination.delete()) {
                    throw new FileError("Cannot replace " + destination);
                }
                if (!temp.renameTo(destination)) {
                    throw new FileError("Cannot write " + destination);
                }
            } finally {
                if (temp.exists()) {
                    temp.delete();
                }
            }
        }

        private OutputStream openOutput(File file) throws FileError {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                throw new FileError(e.getMessage());
            }
        }

        private void postComplete() {
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadComplete(request);
                }
            });
        }

        private void postFailed(final int errorCode, final String errorMessage) {
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadFailed(request, errorCode, errorMessage);
                }
            });
        }

        private void postProgress(final long total, final long done, final int progress) {
            final DownloadStatusListenerV1 listener = request.getStatusListener();
            if (listener == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onProgress(request, total, done, progress);
                }
            });
        }
    }

    private static final class HttpError extends IOException {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final class FileError extends IOException {
        FileError(String message) {
            super(message);
        }
    }
}
