/*
 * Callback for OkHttpUtils.post. Only onSuccess must be implemented; the default onFailure and
 * onError write to the error log with the tag OkHttpUtils, the request URL and the exception.
 */
package com.example.mylibrary.utils;

import android.util.Log;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Result of OkHttpUtils requests, delivered on the main thread.
 */
public abstract class OkHttpStopCallback<T> {

    private static final String TAG = "OkHttpUtils";

    /** The answer parsed into T, null when the body was empty */
    public abstract void onSuccess(Response response, T result);

    /** No answer, e.g. the connection failed */
    public void onFailure(Request request, Exception e) {
        Log.e(TAG, "request failed: " + request.url(), e);
    }

    /** An answer that is not 2xx or cannot be parsed; errorCode is the HTTP code */
    public void onError(Response response, int errorCode, Exception e) {
        Log.e(TAG, "bad response " + errorCode + ": " + response.request().url(), e);
    }
}
