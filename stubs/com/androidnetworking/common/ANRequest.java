/*
 * Small stand-in for the Fast Android Networking library (com.amitshekhar.android:android-networking),
 * which no registry here serves; only the members this app calls (helper/CrashHelper). Requests are
 * handed on to okhttp; results arrive on the main thread.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One built request. getAsOkHttpResponse runs it on a background thread (higher priority first)
 * and reports the okhttp Response, or an ANError for a network failure or an HTTP error status.
 */
public class ANRequest {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final AtomicInteger NEXT_SEQUENCE = new AtomicInteger(0);
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
            new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ANRequest");
            thread.setDaemon(true);
            return thread;
        }
    });

    static {
        EXECUTOR.allowCoreThreadTimeOut(true);
    }

    private final Request request;
    private final Priority priority;

    private ANRequest(Request request, Priority priority) {
        this.request = request;
        this.priority = priority;
    }

    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        EXECUTOR.execute(new Task(priority, NEXT_SEQUENCE.getAndIncrement()) {
            @Override
            public void run() {
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                try (Response response = CLIENT.newCall(request).execute()) {
                    ResponseBody body = response.body();
                    // read in here, so the listener can use the body on the main thread
                    byte[] bytes = body == null ? new byte[0] : body.bytes();
                    MediaType contentType = body == null ? null : body.contentType();
                    final Response buffered = response.newBuilder().body(ResponseBody.create(bytes, contentType)).build();
                    // Any status outside 200 to 299 goes to onError in this stub. The real library
                    // hands an OkHttp-response request's answer to onResponse whatever its status,
                    // so there the caller checks the code itself.
                    if (!response.isSuccessful()) {
                        final ANError error = new ANError(response.code(), "HTTP " + response.code() + " " + response.message());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(error);
                            }
                        });
                        return;
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResponse(buffered);
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new ANError(e));
                        }
                    });
                }
            }
        });
    }

    private abstract static class Task implements Runnable, Comparable<Task> {
        private final Priority priority;
        private final int sequence;

        Task(Priority priority, int sequence) {
            this.priority = priority;
            this.sequence = sequence;
        }

        @Override
        public int compareTo(Task other) {
            int byPriority = other.priority.ordinal() - priority.ordinal();
            return byPriority != 0 ? byPriority : sequence - other.sequence;
        }
    }

    /** Builder of a POST request. */
    public static class PostRequestBuilder {
        private final String url;
        private final Headers.Builder headers = new Headers.Builder();
        private RequestBody body = RequestBody.create(new byte[0], null);
        private Priority priority = Priority.MEDIUM;

        public PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addHeaders(String name, String value) {
            headers.add(name, value == null ? "" : value);
            return this;
        }

        public PostRequestBuilder addJSONObjectBody(JSONObject jsonObject) {
            if (jsonObject != null) {
                body = RequestBody.create(jsonObject.toString(), JSON);
            }
            return this;
        }

        public PostRequestBuilder setPriority(Priority priority) {
            this.priority = priority;
            return this;
        }

        public ANRequest build() {
            Request request = new Request.Builder().url(url).headers(headers.build()).post(body).build();
            return new ANRequest(request, priority);
        }
    }
}
