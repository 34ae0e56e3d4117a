/*
 * Maps a launcher activity to its saved icon file in the "icon" folder of the files directory.
 * Both overloads build the same package/activity key, so a ResolveInfo and its stored AppInfo
 * reach one file.
 */
package com.raldero.appfinder.helper;

import android.content.Context;
import android.content.pm.ResolveInfo;

import com.raldero.appfinder.db.data.AppInfo;

public class IconPaths {

    public static String getIconPath(Context context, ResolveInfo info) {
        String key = info.activityInfo.packageName + "/" + info.activityInfo.name;
        // Masking with 0x00ffffff keeps the low 24 bits, giving a non-negative name from 0 to
        // 16777215; a hash of -1 becomes "16777215".
        return context.getFilesDir().getPath() + "/icon/" + String.valueOf(key.hashCode() & 0x00ffffff);
    }

    public static String getIconPath(Context context, AppInfo appInfo) {
        String key = appInfo.getPackageName() + "/" + appInfo.getActivityName();
        return context.getFilesDir().getPath() + "/icon/" + String.valueOf(key.hashCode() & 0x00ffffff);
    }

}
