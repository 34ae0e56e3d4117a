/*
 * Tints drawables and a toolbar's icons with a color resource, using DrawableCompat wrappers so
 * tinting also works on older platform versions. Both tint methods return the wrapped drawable,
 * which callers must use in place of the original.
 */
package com.raldero.appfinder.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

public class ToolbarTinter {

    public static Drawable tintDrawableRes(Context context, int drawableResId, int colorId) {
        int color = ContextCompat.getColor(context, colorId);
        Drawable d = ContextCompat.getDrawable(context, drawableResId);
        Drawable dx = DrawableCompat.wrap(d);
        DrawableCompat.setTint(dx, color);
        return dx;
    }

    public static Drawable tintDrawable(Context context, Drawable drawable, int colorId) {
        int color = ContextCompat.getColor(context, colorId);
        Drawable dx = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(dx, color);
        return dx;
    }

    /**
     * Tints only the menu items present at call time, so the menu must be inflated first. Items
     * without icons are skipped, and the overflow icon is tinted as well.
     */
    public static void tintToolbarIcons(Context context, Toolbar toolbar, int colorId) {
        Menu menu = toolbar.getMenu();

        for (int i = 0, count = menu.size(); i < count; ++i) {
            MenuItem item = menu.getItem(i);
            Drawable drawable = item.getIcon();
            if (drawable != null) {
                item.setIcon(tintDrawable(context, drawable, colorId));

            }
        }

        // Wrapping may return a new drawable, so the tinted one is set back on the toolbar.
        Drawable drawable = toolbar.getOverflowIcon();
        toolbar.setOverflowIcon(tintDrawable(context, drawable, colorId));
    }

}
