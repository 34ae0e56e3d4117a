/*
 * Holds one lazily built Volley request queue. The first addRequest call builds and starts it, and
 * every request is queued on it.
 */
package com.raldero.common;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * The app's one Volley request queue, made on first use from the application context.
 */
public class HttpConnection {

    private static HttpConnection instance = new HttpConnection();

    private RequestQueue queue;

    public static HttpConnection getInstance() {
        return instance;
    }

    public synchronized <T> Request<T> addRequest(Request<T> request) {
        // The method is synchronized, so two first calls build only one queue. The first call
        // needs ContextHolder to be initialised, and responses are cached in a volley folder of
        // the cache dir.
        if (queue == null) {
            File cacheDir = new File(ContextHolder.getInstance().getContext().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cacheDir), new BasicNetwork(new HurlStack()));
            queue.start();
        }
        return queue.add(request);
    }
}
