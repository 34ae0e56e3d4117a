package com.raldero.appfinder.helper;

import android.content.Context;

import com.bumptech.glide.signature.StringSignature;
import com.raldero.appfinder.settings.PreferencesManagerNeo;
import com.raldero.common.DensityUtils;

/**
 * Dimensions shared by the lists: the grid span count, icon and label sizes in pixels, the icon
 * signature that Glide caches under, and the flags that tell the main screen to refresh.
 */
public class DisplayDimens {

    public static int spanCount;
    public static int iconSize;
    public static int labelSize;
    /**
     * Empty until refresh() runs, so icons loaded before that share one cache key.
     */
    public static StringSignature iconSignature = new StringSignature("");
    public static boolean needsListRefresh;
    public static boolean needsSpanRefresh;

    /**
     * Works the dimensions out again from the preferences and gives icons a new signature, so every
     * list shows the current icon files.
     */
    public static void refresh() {
        // DpConverter.init must have run first, or the context is null.
        Context context = DpConverter.context;
        PreferencesManagerNeo prefs = PreferencesManagerNeo.getInstance();
        spanCount = prefs.getSpanCount();
        iconSize = DensityUtils.dpToPx(context, prefs.getIconLayoutIconSize());
        labelSize = DensityUtils.dpToPx(context, prefs.getIconLayoutLabelSize());
        // A new timestamp changes Glide's cache key, so icon bitmaps cached under the old
        // signature are not reused.
        iconSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));
        needsListRefresh = true;
    }

    public static class DpConverter {

        private static Context context;

        public static void init(Context context) {
            // Keeps the application context rather than the caller's, so this static field holds
            // no activity.
            DpConverter.context = context.getApplicationContext();
        }

        public static int toPx(int dp) {
            return DensityUtils.dpToPx(context, dp);
        }
    }
}
