package com.raldero.common;

import android.content.Context;
import android.content.pm.PackageManager;

import com.raldero.appfinder.settings.PreferencesManagerNeo;

/**
 * Start-up step that stores the app's last update time as the preferences hash, so the icon
 * signature built from it changes once after every update of the app.
 */
public class AppInitializer {

    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public void init(Context context) {
        try {
            long updateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            // Written only when it differs, so a start after no update leaves the stored hash and
            // the icon signature as they are.
            if (PreferencesManagerNeo.getInstance().getHash() != updateTime) {
                PreferencesManagerNeo.getInstance().setHash(updateTime);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
