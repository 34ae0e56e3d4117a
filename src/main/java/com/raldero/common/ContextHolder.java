package com.raldero.common;

import android.content.Context;

/**
 * Keeps the application context for helpers that are used without one at hand.
 */
public class ContextHolder {

    private static final ContextHolder instance = new ContextHolder();

    private Context context;

    public static ContextHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        // getContext returns null until this runs; the application context lives as long as the
        // process.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
