/*
 * Gives callers a MarginLayoutParams for any view, reusing the view's own params when they already
 * support margins.
 */
package com.raldero.appfinder.helper;

import android.view.View;
import android.view.ViewGroup;

/**
 * Returns the view's margin layout params, or new match-parent ones
 */
public class LayoutParamsUtils {
    public static ViewGroup.MarginLayoutParams getMarginLayoutParams(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) params;
        } else {
            // This fallback object is not attached to the view. Margins set on it have no effect
            // until the caller applies it.
            return new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT,
                    ViewGroup.MarginLayoutParams.MATCH_PARENT
            );
        }
    }
}
