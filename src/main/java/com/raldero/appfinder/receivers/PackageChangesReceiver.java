/*
 * Keeps the app database in step with installs and removals announced by package broadcasts. An
 * added package has its record refreshed or created, and its icon is cached through the icon pack.
 * A removal is checked again 20 seconds later. The package's records are deleted only if it then
 * has no launcher activity, and the notifications are refreshed afterward.
 */
package com.raldero.appfinder.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.raldero.appfinder.iconpack.IconPack;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.helper.DisplayDimens;
import com.raldero.appfinder.helper.NotificationHelper;
import com.raldero.appfinder.helper.PackageHelper;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmResults;

public class PackageChangesReceiver extends BroadcastReceiver {
    private static final String TAG = PackageChangesReceiver.class.getSimpleName();


    /**
     * The check runs late so that a package being replaced, which is removed and then added back,
     * is found installed again and keeps its record; the "Pass" log marks that case.
     */
    private Runnable createRemovalTask(final Context context, final String packageName) {
        return new Runnable() {
            @Override
            public void run() {
            try {
            	if(!PackageHelper.isInstalled(context.getPackageManager(), packageName)){
                    Log.d(TAG, "Receiver : Removed Proc " + packageName);
                    if (DatabaseManager.getInstance().hasPackage(packageName)) {
                        DatabaseManager.getInstance().getRealm().executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                // Deletes every record whose package name matches, regardless of
                                // letter case.
                                realm.where(AppInfo.class)
                                        .equalTo("packageName", packageName, Case.INSENSITIVE)
                                        .findAll().deleteAllFromRealm();


                            }
                        });
                        NotificationHelper.refreshNotifications();
                    }
                }else{
            		Log.d(TAG, "Receiver : Removed Pass " + packageName);
		}
            } catch (Exception e) {
                e.printStackTrace();
            }
            }
        };
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Uri data = intent.getData();

        String action = intent.getAction();
        final String packageName = toPackageName(data);

        try {
            // Other actions are ignored; any exception, including the one a null action causes in
            // the switch, is caught and only printed.
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    Log.d(TAG, "Receiver : AddOrReplaced " + packageName);
                    // The query runs before the transaction opens, and only its first record is
                    // refreshed.
                    final RealmResults<AppInfo> results = DatabaseManager.getInstance().queryByPackageName(packageName);
                    DatabaseManager.getInstance().getRealm().executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            if (results.size() > 0) {
                                // Refreshing keeps the user's tag, quick-launch value and usage
                                // counts, while the label, icon and times are read again.
                                AppInfo appInfo = PackageHelper.refreshAppInfo(context, results.get(0));
                                // copyToRealmOrUpdate overwrites the row with the same primary
                                // key, or inserts one.
                                realm.copyToRealmOrUpdate(appInfo);
                                IconPack.getInstance().reload();
                                IconPack.getInstance().cacheIcon(appInfo);
                            } else {
                                ResolveInfo info = PackageHelper.resolveLauncherActivityForPackage(context.getPackageManager(), packageName);
                                AppInfo appInfo = PackageHelper.createAppInfo(context, info);
                                realm.copyToRealmOrUpdate(appInfo);
                                IconPack.getInstance().reload();
                                IconPack.getInstance().cacheIcon(appInfo);
                            }
                        }
                    });
                    DisplayDimens.refresh();
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    Log.d(TAG, "Receiver : Removed Queue " + packageName);

					Runnable task = createRemovalTask(context, packageName);

                    // A Handler created here posts to the looper of the thread running onReceive,
                    // so the check runs on that thread after 20000 ms.
                    new Handler().postDelayed(task, 20000);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }





    }

    /**
     * Strips the scheme prefix from the data URI: "package:com.example.app" becomes
     * "com.example.app".
     */
    private String toPackageName(Uri uri) {
        return uri.toString().replace(uri.getScheme() + ":", "");
    }

}
