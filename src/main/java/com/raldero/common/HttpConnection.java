package com.raldero.common;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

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
        if (queue == null) {
            queue = Volley.newRequestQueue(ContextHolder.getInstance().getContext());
        }
        return queue.add(request);
    }
}
