package com.raldero.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapLoader {

    /** Draws any drawable into a bitmap of its intrinsic size (1 px when it has none). */
    public static Bitmap toBitmap(Drawable drawable) {
        // Returns the drawable's own bitmap, not a copy, so changes to it also show in the
        // drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Colour drawables report -1 for their size; the floor of 1 keeps createBitmap from
        // throwing on 0 or less.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Decodes an image file; null when it is missing or unreadable. */
    public static Bitmap loadBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Decodes an image file scaled to a square of size pixels; null when it cannot be read. */
    public static Bitmap loadBitmap(String path, int size) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        return bitmap == null ? null : scaleBitmap(bitmap, size, size);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // The same size returns the input object itself, so recycling the result also recycles the
        // original.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
