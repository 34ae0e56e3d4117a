/*
 * Builds and posts the app's single ongoing notification, which is either a plain search
 * notification or a row of quick-launch app icons, chosen from two preferences. init must run
 * first, because every method uses the static context and NotificationManager it stores. Both
 * kinds are posted under id 10001, so posting one replaces the other, and cancelNotification
 * removes whichever is shown. showQuickLaunchNotification creates the icon row as a static
 * RemoteViews and fills it through addQuickLaunchItem.
 */
package com.raldero.appfinder.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import com.raldero.appfinder.R;
import com.raldero.appfinder.activity.MainActivity;
import com.raldero.appfinder.iconpack.IconPack;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.settings.PreferencesManagerNeo;
import com.raldero.common.BitmapLoader;
import com.raldero.common.DensityUtils;

import java.util.List;

public class NotificationHelper {


    private static Context appContext;
    private static NotificationManager notificationManager;
    /**
     * Null until showQuickLaunchNotification has built a row for a non-empty list;
     * addQuickLaunchItem does nothing while it is null.
     */
    private static RemoteViews quickLaunchViews;


    /**
     * Loads an app's icon and scales it to a square of iconSize dp converted to pixels. The
     * IconPaths file is used unless an icon pack is selected; in that case the pack's file for the
     * app is used, and the pack is reloaded first if it is not loaded. If loading yields null, the
     * default mood drawable is used.
     */
    public static Bitmap getAppIcon(AppInfo appInfo, int iconSize) {
        String path = IconPaths.getIconPath(appContext, appInfo);

        if (PreferencesManagerNeo.getInstance().hasIconPack()) {
            if (!IconPack.getInstance().isLoaded()) {
                IconPack.getInstance().reload();
            }

            path = IconPack.getInstance().iconFile(appInfo).getPath();
        }


        Bitmap bitmap = BitmapLoader.loadBitmap(appContext, path);
        if (bitmap == null) bitmap = BitmapLoader.toBitmap(ContextCompat.getDrawable(appContext, R.drawable.ic_mood_24dp));


        int size = DensityUtils.dpToPx(appContext, iconSize);

        return BitmapLoader.scaleBitmap(bitmap, size, size);
    }


    /**
     * Chooses from isEnableQuickLaunch and isEnableShortcuts. Quick launch on with shortcuts off
     * posts the search notification, and both on post the quick-launch row. Quick launch off
     * cancels the notification whatever shortcuts is set to.
     */
    public static void refreshNotifications() {
        Boolean showSearchNotification = PreferencesManagerNeo.getInstance().isEnableQuickLaunch();
        Boolean showQuickLaunchNotification = PreferencesManagerNeo.getInstance().isEnableShortcuts();

        if (showSearchNotification && !showQuickLaunchNotification) {
            showNotification(true);
        }
        if (showSearchNotification && showQuickLaunchNotification) {
            showQuickLaunchNotification(true);
        }
        if (!showSearchNotification && showQuickLaunchNotification) {
            cancelNotification();
        }
        if (!showSearchNotification && !showQuickLaunchNotification) {
            cancelNotification();
        }
    }

    public static void init(Context context) {
        appContext = context;
        notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Appends one 24 dp icon that launches the app to the row's container, in call order.
     */
    public static void addQuickLaunchItem(AppInfo appInfo) {
        if (quickLaunchViews != null) {
            RemoteViews view = new RemoteViews(appContext.getPackageName(), R.layout.notification_ql_item);
            view.setImageViewBitmap(R.id.icon, getAppIcon(appInfo, 24));
            view.setOnClickPendingIntent(R.id.icon, createLaunchIntent(appInfo));
            quickLaunchViews.addView(R.id.container, view);
        }
    }


    public static void showNotification(boolean isEnable) {

        if (isEnable) {
            Notification n = new android.support.v7.app.NotificationCompat.Builder(appContext)
                    .setSmallIcon(R.drawable.ic_search_18dp)
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(appContext.getString(R.string.app_name))
                    .setContentText(appContext.getString(R.string.notification_text))
                    .setContentIntent(createContentIntent())
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setColor(ContextCompat.getColor(appContext, R.color.primary_color))
						.setTicker(appContext.getString(R.string.notification_text))
                    .build();
            notificationManager.notify(10001, n);
        } else {
            cancelNotification();
        }
    }

    /**
     * Every launch PendingIntent uses request code 0, but the target component is part of intent
     * matching, so each app gets its own. FLAG_UPDATE_CURRENT only refreshes the existing one for
     * the same component.
     */
    public static PendingIntent createLaunchIntent(AppInfo info) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(info.getPackageName(), info.getActivityName()));
        return PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    public static void cancelNotification() {
        notificationManager.cancel(10001);
    }

    public static void showQuickLaunchNotification(boolean isEnable) {
        if (isEnable) {


            // The list from quickLaunchQuery sets both which icons appear and their order.
            List<AppInfo> datas = DatabaseManager.getInstance().quickLaunchQuery();
            NotificationCompat.Builder builder = new android.support.v7.app.NotificationCompat.Builder(appContext)
                    .setContentIntent(createContentIntent())
                    .setOngoing(true)
                    .setAutoCancel(false)
							.setSmallIcon(R.drawable.ic_search_18dp)
							.setColor(ContextCompat.getColor(appContext, R.color.primary_color))
								.setPriority(NotificationCompat.PRIORITY_HIGH)
							.setTicker(appContext.getString(R.string.notification_text));


            // An empty list gets a text notification instead of an empty icon row, and
            // quickLaunchViews keeps whatever it held before.
            if (datas.size() == 0) {
                builder.setContentTitle(appContext.getString(R.string.ql_empty_title));
                builder.setContentText(appContext.getString(R.string.ql_empty_content));
            } else {
                quickLaunchViews = new RemoteViews(appContext.getPackageName(), R.layout.notification_ql);
                // Clears the container in the freshly inflated layout so it holds only the icons
                // added below.
                quickLaunchViews.removeAllViews(R.id.container);
                for (int i = 0; i < datas.size(); i++) {
                    addQuickLaunchItem(datas.get(i));
                }
                builder.setContent(quickLaunchViews);
            }


            notificationManager.notify(10001, builder.build());
        } else {
            cancelNotification();
        }
    }


    /**
     * Opens MainActivity; tapping either kind of notification lands here.
     */
    public static PendingIntent createContentIntent() {
        return PendingIntent.getActivity(appContext, 0, new Intent(appContext, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
