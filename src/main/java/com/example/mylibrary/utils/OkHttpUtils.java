/*
 * Posts form data with one shared OkHttpClient and turns the JSON answer into an object with Gson.
 * OkHttp runs the call and its callback on its own threads. Every outcome is handed to the
 * OkHttpStopCallback through a Handler on the main looper, so callback methods run on the main
 * thread in the order they were posted.
 */
package com.example.mylibrary.utils;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static OkHttpUtils instance;

    private final OkHttpClient client = new OkHttpClient();

    private final Gson gson = new Gson();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lazily creates the single instance; synchronized so that two threads cannot each create one.
     */
    public static synchronized OkHttpUtils getInstance() {
        if (instance == null) {
            instance = new OkHttpUtils();
        }
        return instance;
    }

    /**
     * Asynchronous form post; null values are left out. The JSON answer is parsed into clazz.
     */
    public <T> void post(String url, Map<String, String> params, final Class<T> clazz, final OkHttpStopCallback<T> callback) {
        FormBody.Builder builder = new FormBody.Builder();
        // Iterating a null map throws, so params must be a map, possibly an empty one, which posts
        // an empty form.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailure(call.request(), e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // For a non-2xx answer the body is closed here, and code() is read later on the
                // main thread, which does not need the body.
                if (!response.isSuccessful()) {
                    response.close();
                    postError(response, new IOException("HTTP " + response.code()), callback);
                    return;
                }
                try {
                    // The body is read on OkHttp's thread, and Gson gives null for an empty body.
                    // A read or parse exception goes to onError with the 2xx code.
                    final T result = gson.fromJson(response.body().string(), clazz);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response, result);
                        }
                    });
                } catch (Exception e) {
                    postError(response, e, callback);
                }
            }
        });
    }

    private <T> void postError(final Response response, final Exception e, final OkHttpStopCallback<T> callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(response, response.code(), e);
            }
        });
    }
}
