/*
 * Holds one process-wide Volley request queue, which HttpHelper's blocking requests are added to
 * through execute. The constructor builds a queue over a 1 MiB disk cache in the context's cache
 * directory. getInstance then swaps that queue through updateContext for one from
 * Volley.newRequestQueue, and later calls get that queue.
 */
package com.velmeto.app.http;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

public class HttpQueue {
    private static HttpQueue mHttpQueue;

    /**
     * Disk cache limits in bytes: 1,048,576 here, then 3, 10 and 25 times that.
     */
    private static final int CACHE_SIZE_LOW = (1024 * 1024);
    private static final int CACHE_SIZE_NORMAL = (1024 * 1024 * 3);
    private static final int CACHE_SIZE_LARGE = (1024 * 1024 * 10);
    private static final int CACHE_SIZE_XLARGE = (1024 * 1024 * 25);

    public Context context;
    private RequestQueue mRequestQueue;

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Get the shared HttpQueue, with its request queue made for the first context given
     *
     * @param context
     * @return the shared instance
     */
    public static HttpQueue getInstance(Context context) {
        // Later calls skip this block, so their context argument is ignored and the first context
        // stays.
        if (mHttpQueue == null) {
            mHttpQueue = new HttpQueue(context);

            // The first call replaces the request queue with a started Volley queue, which every
            // later call shares.
            mHttpQueue.updateContext(context);
        }

        return mHttpQueue;
    }

    private HttpQueue(Context context) {
        this.context = context;
        Cache cache = new DiskBasedCache(context.getCacheDir(), CACHE_SIZE_LOW);
        Network network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, network);
    }

    private HttpQueue(Context context, int cacheSize) {
        this.context = context;
        Cache cache = new DiskBasedCache(context.getCacheDir(), cacheSize);
        Network network = new BasicNetwork(new HurlStack());
        mRequestQueue = new RequestQueue(cache, network);
    }

    /**
     * This can also be called directly; it replaces the queue, so requests added before stay on
     * the previous queue object.
     */
    public void updateContext(Context context) {
        this.context = context;
        mRequestQueue = Volley.newRequestQueue(context);
    }

    public void execute(Request request) {
        mRequestQueue.add(request);
    }

}
