/*
 * Reads launcher activities and package details from PackageManager and turns them into AppInfo
 * records for the app database. createAppInfo is the main path: it gathers the label, a search tag
 * built from the US-English and current labels, the icon that createIconFile saves to disk, and
 * the install and update times. refreshAppInfo rebuilds a record the same way and then carries
 * over the user's values. Lookups that can miss a package return null, an empty string or the
 * current time instead of throwing.
 */
package com.raldero.appfinder.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.settings.PreferencesManagerNeo;
import com.raldero.common.BitmapLoader;
import com.raldero.common.DensityUtils;
import com.raldero.common.StringUtils;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class PackageHelper {


    /**
     * Falls back to the application's label resource when the activity has none; 0 means neither
     * has one.
     */
    public static int getLabelResId(ActivityInfo activityInfo) {
        return activityInfo.labelRes != 0 ? activityInfo.labelRes : activityInfo.applicationInfo.labelRes;
    }

    /**
     * Returns the current time when the package cannot be found.
     */
    public static long getInstallTime(PackageManager pm, ResolveInfo info) {
        PackageInfo pInfo = getPackageInfoSafe(pm, info.activityInfo.packageName);
        return pInfo != null ? pInfo.firstInstallTime : System.currentTimeMillis();
    }

    public static ResolveInfo resolveLauncherActivity(PackageManager pm, ComponentName componentName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(componentName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.resolveActivity(intent, 0);
    }

    /**
     * Without a component, PackageManager picks one launcher activity of the package, or returns
     * null when the package has none; isInstalled relies on that null.
     */
    public static ResolveInfo resolveLauncherActivityForPackage(PackageManager pm, String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setPackage(packageName);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.resolveActivity(intent, PackageManager.GET_META_DATA);
    }

    public static AppInfo createAppInfo(Context context, ResolveInfo info) {
        PackageManager pm = context.getPackageManager();

        String packageName = info.activityInfo.packageName;
        String label = info.activityInfo.loadLabel(pm).toString();
        String displayName = label;
        // For example, an app shown as "Kamera" whose US label is "Camera" gets "Camera:" followed
        // by the normalized "Kamera".
        String searchTag = getAppLabel(pm, info, Locale.US) + ":" + StringUtils.normalize(label);
        File iconFile = createIconFile(context, pm, info);
        // createIconFile returns null when saving fails; the record is then kept without an icon
        // path.
        String iconPath = iconFile != null ? iconFile.getPath() : "";
        String activityName = info.activityInfo.name;
        long installTime = getInstallTime(pm, info);
        long updateTime = getUpdateTime(pm, info);
        // New records start with availableDate and quickLaunch at 0 and hidden false;
        // refreshAppInfo copies the stored quickLaunch back over them.
        long availableDate = 0;
        int quickLaunch = 0;

        boolean hidden = false;

        return new AppInfo(
                displayName,
                "",
                iconPath,
                packageName,
                activityName,
                searchTag,
                installTime,
                updateTime,
                availableDate,
                quickLaunch,
                hidden
        );
    }

    /**
     * Rebuilds the record from the package's current launcher activity, so the label, icon and
     * times follow an update. It then copies tag, quickLaunch, runCount and lastUsedDate from the
     * stored record. The package must still have a launcher activity, because info is passed to
     * createAppInfo without a null check.
     */
    public static AppInfo refreshAppInfo(Context context, AppInfo appInfo) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = resolveLauncherActivityForPackage(pm, appInfo.getPackageName());

        AppInfo newAppInfo = createAppInfo(context, info);

        String tag = appInfo.getTag();
        int quickLaunch = appInfo.getQuickLaunch();

        int runCount = appInfo.getRunCount();
        long lastUsedDate = appInfo.getLastUsedDate();

        newAppInfo.setQuickLaunch(quickLaunch);
        newAppInfo.setRunCount(runCount);
        newAppInfo.setTag(tag);
        newAppInfo.setLastUsedDate(lastUsedDate);


        return newAppInfo;
    }

    /**
     * Saves the activity's icon, scaled to a square of the preferred icon size, to the file
     * IconPaths names for it. Returns null if creating the folder or saving throws.
     */
    public static File createIconFile(Context context, PackageManager pm, ResolveInfo info) {
        File iconFile = new File(IconPaths.getIconPath(context, info));
        Bitmap bitmap = BitmapLoader.toBitmap(info.activityInfo.loadIcon(pm));

        // DisplayDimens.iconSize is computed from the preference only while it is 0, so later
        // calls reuse the stored pixel size.
        if (DisplayDimens.iconSize == 0) {
            DisplayDimens.iconSize = DensityUtils.dpToPx(context, PreferencesManagerNeo.getInstance().getIconLayoutIconSize());
        }

        int size = DisplayDimens.iconSize;

        Bitmap b1 = BitmapLoader.scaleBitmap(bitmap, size, size);

        try {
            // The icon folder may not exist yet, so it is created before saving.
            iconFile.getParentFile().mkdirs();
            BitmapLoader.saveBitmap(b1, iconFile);
        } catch (Exception e) {
            e.printStackTrace();
            iconFile = null;
        }

        return iconFile;
    }

    /**
     * Returns the package's public APK file, or null when the package is not installed.
     */
    public static File getPackageFile(Context context, String packageName) {
        File sourceFile = null;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            sourceFile = new File(packageInfo.applicationInfo.publicSourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sourceFile;
    }

    public static PackageInfo getPackageInfoSafe(PackageManager pm, String packageName) {
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return pInfo;
    }

    public static long getUpdateTime(PackageManager pm, ResolveInfo info) {
        PackageInfo pInfo = getPackageInfoSafe(pm, info.activityInfo.packageName);
        return pInfo != null ? pInfo.lastUpdateTime : System.currentTimeMillis();
    }

    /**
     * Reads the label in the given locale by switching the Resources configuration to that locale,
     * reading the string, then switching back. A null locale reads the current one. An activity
     * without a label resource falls back to loadLabel, which ignores the locale. Returns "" when
     * the package's resources cannot be loaded.
     */
    public static String getAppLabel(PackageManager pm, ResolveInfo info, Locale locale) {
        Resources resources;
        try {
            resources = pm.getResourcesForApplication(info.activityInfo.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }

        String value;
        int resId = getLabelResId(info.activityInfo);
        if (resId != 0) {
            Configuration conf = resources.getConfiguration();
            Locale originalLocale = conf.locale;
            if (locale == null) {
                value = resources.getString(resId);
            } else {
                conf.locale = locale;
                resources.updateConfiguration(conf, null);
                value = resources.getString(resId);
                conf.locale = originalLocale;
                resources.updateConfiguration(conf, null);
            }
        } else {
            value = info.loadLabel(pm).toString();
        }

        return value;
    }


    /**
     * Returns one entry per launcher activity, so a package with several launcher activities
     * appears several times.
     */
    public static List<ResolveInfo> queryLauncherActivities(PackageManager pm) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return pm.queryIntentActivities(intent, 0);
    }


    /**
     * A package with no launcher activity counts as not installed.
     */
    public static boolean isInstalled(PackageManager packageManager, String packageName) {
        return resolveLauncherActivityForPackage(packageManager, packageName) != null;
    }




}
