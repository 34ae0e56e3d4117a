/*
 * Puts bitmaps into ImageViews, doing any scaling or decoding on an AsyncTask worker thread.
 * showBitmap shows a bitmap that is already size by size right away, and scales any other bitmap
 * first. loadImage always decodes from the file path. In both background paths the finished bitmap
 * is set on the view and then stored in BitmapCache under the given key.
 */
package com.raldero.appfinder.image;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.raldero.common.BitmapLoader;
import com.raldero.appfinder.helper.BitmapCache;

public class ImageLoader {

  public static void showBitmap(final ImageView imageView, final Bitmap bitmap, final int size, final String key) {
    // Only an exact square match skips the background work and the caching. A 96×96 bitmap with
    // size 96 is shown at once, while a 128×128 one is first scaled to 96×96.
    if (bitmap.getWidth() == size && bitmap.getHeight() == size) {
      imageView.setImageBitmap(bitmap);
    } else {
      new AsyncTask<Void, Void, Bitmap>() {
        protected Bitmap decode(Void... voids) {
          return BitmapLoader.scaleBitmap(bitmap, size, size);
        }

        protected void display(Bitmap bitmap) {
          imageView.setImageBitmap(bitmap);
          BitmapCache.getInstance().putBitmap(key, bitmap);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
          return decode(params);
        }

        // This runs on the main thread, so the view update and the cache write happen there after
        // the worker finishes.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
          display(bitmap);
        }
      }.execute();
    }

  }

  public static void loadImage(final ImageView imageView, final String path, final int size, final String key) {
    new AsyncTask<Void, Void, Bitmap>() {
      protected Bitmap decode(Void... voids) {
        // BitmapLoader takes a single size value here, unlike the separate width and height passed
        // to scaleBitmap above.
        return BitmapLoader.loadBitmap(path, size);
      }

      protected void display(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        BitmapCache.getInstance().putBitmap(key, bitmap);
      }

      @Override
      protected Bitmap doInBackground(Void... params) {
        return decode(params);
      }

      @Override
      protected void onPostExecute(Bitmap bitmap) {
        display(bitmap);
      }
    }.execute();
  }
}
