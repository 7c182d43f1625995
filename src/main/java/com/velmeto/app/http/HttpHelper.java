package com.velmeto.app.http;

import android.content.Context;
import android.support.annotation.NonNull;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class HttpHelper {

    /**
     * Milliseconds per attempt, i.e. 10 s.
     */
    public static final int TIMEOUT = 10000;

    /**
     * Retrieve a JSONObject from the given url.  This is a blocking call so do not use on the main UI thread.
     *
     * @param context
     * @param url
     * @return the response object
     * @throws InterruptedException
     * @throws ExecutionException
     */
    public static JSONObject getJsonObject(@NonNull Context context, @NonNull String url) throws ExecutionException, InterruptedException {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(url, null, future, future);
        // Zero retries: one attempt only. Volley errors surface from future.get() as
        // ExecutionException.
        request.setRetryPolicy( new DefaultRetryPolicy(TIMEOUT, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(true);
        HttpQueue.getInstance(context).execute(request);

        // Blocks with no timeout of its own until Volley delivers a response or an error.
        return future.get();
    }

}
