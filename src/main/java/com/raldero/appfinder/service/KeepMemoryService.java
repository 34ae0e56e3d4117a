/*
 * Preloads every launcher activity's icon into the shared BitmapCache on a background AsyncTask
 * and keeps the icons there while the service lives. onStartCommand starts a pass only when
 * mIsRunning is false, and onPreExecute and onPostExecute set and reset that flag, so a repeated
 * start during loading does not launch a second pass. Each icon path comes from the selected icon
 * pack or from IconPaths, and each bitmap is scaled to the icon-size preference converted to
 * pixels. Destroying the service cancels the task, and the cache is cleared by onCancelled or by
 * onDestroy.
 */
package com.raldero.appfinder.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.IBinder;

import com.raldero.common.BitmapLoader;
import com.raldero.common.DensityUtils;
import com.raldero.appfinder.iconpack.IconPack;
import com.raldero.appfinder.helper.BitmapCache;
import com.raldero.appfinder.helper.IconPaths;
import com.raldero.appfinder.helper.PackageHelper;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import java.util.List;

public class KeepMemoryService extends Service {

    private AsyncTask<Void, String, Void> mTask;
    /**
     * Written only in onPreExecute and onPostExecute, which AsyncTask runs on the main thread, the
     * same thread as the service callbacks that read it.
     */
    private boolean mIsRunning = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mTask != null) {
            // cancel(true) interrupts the worker and makes isCancelled() true; AsyncTask then
            // calls onCancelled instead of onPostExecute, and that clears the cache.
            mTask.cancel(true);
        }

        // When no pass is running, the cache is cleared here, because no onCancelled will follow.
        if(!mIsRunning) {
            BitmapCache.getInstance().clear();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mIsRunning) {
            startCaching();
        }
        // START_STICKY asks the system to recreate the service after its process is killed; the
        // new instance starts with mIsRunning false, so it caches again.
        return START_STICKY;
    }

    private void startCaching() {
        mTask = new AsyncTask<Void, String, Void>() {

            private List<ResolveInfo> infos;

            @Override
            protected Void doInBackground(Void... params) {
                infos = PackageHelper.queryLauncherActivities(getPackageManager());
                // Computed once per pass from the icon-size preference (48 by default), so every
                // bitmap in one pass has the same target size.
                final int iconSize = DensityUtils.dpToPx(getApplicationContext(),
                        PreferencesManagerNeo.getInstance().getIconLayoutIconSize());
                for (ResolveInfo info : infos) {
                    // Checked once per icon, so cancelling takes effect between loads and never
                    // stops a bitmap half loaded.
                    if (isCancelled()) {
                        break;
                    }
                    // Icons come from the selected icon pack if one is set
                    String iconPath;
                    if (PreferencesManagerNeo.getInstance().hasIconPack()) {
                        iconPath = IconPack.getInstance().iconFile(info).getPath();
                    } else {
                        iconPath = IconPaths.getIconPath(getApplicationContext(), info);
                    }

                    try {
                        // Bitmaps are cached under their file path; an exception for one icon is
                        // printed and the loop moves on to the next.
                        Bitmap bm = BitmapLoader.loadBitmap(iconPath, iconSize);
                        BitmapCache.getInstance().putBitmap(iconPath, bm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                mIsRunning = true;
            }

            @Override
            protected void onCancelled() {
                BitmapCache.getInstance().clear();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Dropping the list after the pass frees the ResolveInfo entries while the
                // service, and the cached bitmaps, stay alive.
                infos.clear();
                infos = null;
                mIsRunning = false;
            }
        };

        mTask.execute();
    }
}
