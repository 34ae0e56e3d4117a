package com.raldero.appfinder.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.iconpack.IconPack;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

/**
 * Asynchronous application synchronization task
 */
public class PackageSyncTask extends AsyncTask<Void, Void, Pair<Boolean, Boolean>> {
    private Context context;
    private PackageManager packageManager;
    private List<ResolveInfo> resolveInfos;
    private SyncListener listener;

    public interface SyncListener {
        /**
         * @param hasAdded Boolean app has been added
         * @param hasRemoved Boolean applications have been uninstalled
         */
        void onSyncComplete(boolean hasAdded, boolean hasRemoved);
    }

    /**
     * Launcher activities are queried once here, so every later comparison uses this snapshot.
     */
    public PackageSyncTask(Context context, SyncListener listener) {
        this.context = context;
        this.listener = listener;
        packageManager = context.getPackageManager();
        resolveInfos = PackageHelper.queryLauncherActivities(packageManager);
    }

    /**
     * Build applications synchronization transaction
     */
    private Realm.Transaction buildSyncTransaction(final ArrayList<Pair<String, String>> installedPackageList,
                                   final ArrayList<Pair<String, String>> databasePackageList) {
        return new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // An added app whose record cannot be created is skipped, so the other additions
                // and the removals still run; any other exception is swallowed.
                try {
                    for (Pair<String, String> listItem : installedPackageList) {
                        try {
                            ComponentName cn = new ComponentName(listItem.first, listItem.second);
                            ResolveInfo ri = PackageHelper.resolveLauncherActivity(packageManager, cn);
                            AppInfo appInfo = PackageHelper.createAppInfo(context, ri);

                            // copyToRealmOrUpdate stores each new app. The icon pack is then reloaded and
                            // this app's icon cached, once per added app.
                            realm.copyToRealmOrUpdate(appInfo);

                            IconPack.getInstance().reload();
                            IconPack.getInstance().cacheIcon(appInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Deletes every stored row whose package and activity names match an entry
                    // that is no longer installed.
                    for (Pair<String, String> listItem : databasePackageList) {
                        realm.where(AppInfo.class)
                            .equalTo("packageName", listItem.first)
                            .equalTo("activityName", listItem.second)
                            .findAll()
                            .deleteAllFromRealm();
                    }
                } catch (Exception e) {}
            }
        };
    }

    /**
     * Obtain a list of applications installed
     * 
     * @return ArrayList, the package name and the name of the main activity
     */
    private ArrayList<Pair<String, String>> getInstalledActivities() {
        ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>();

        for (ResolveInfo ri : resolveInfos) {
            String pkgName = ri.activityInfo.packageName;
            String actName = ri.activityInfo.name;

            list.add(new Pair<String, String>(pkgName, actName));
        }

        return list;
    }

    /**
     * Database to get a list of applications
     * 
     * @return ArrayList, the package name and the name of the main activity
     */
    private ArrayList<Pair<String, String>> getDatabaseActivities() {
        ArrayList<Pair<String, String>> list = new ArrayList<Pair<String, String>>();

        for (AppInfo ai : DatabaseManager.getInstance().allSortedQuery()) {
            list.add(new Pair<String, String>(ai.getPackageName(), ai.getActivityName()));
        }

        return list;
    }

    /**
     * Returns the pair (added, removed). Both stay false if anything throws before they are
     * computed.
     */
    protected Pair<Boolean, Boolean> syncPackages(Void... params) {
        boolean hasAdded = false;
        boolean hasRemoved = false;

        try {
            ArrayList<Pair<String, String>> installedList = getInstalledActivities();
            ArrayList<Pair<String, String>> databaseList = getDatabaseActivities();

            // An empty database is treated as not yet populated, so the sync is abandoned and
            // reports no changes.
            if (databaseList.size() == 0) {
                throw new Exception("databasePackageList.size() == 0");
            }

            ArrayList<Pair<String, String>> addedList = new ArrayList<Pair<String, String>>(installedList);
            ArrayList<Pair<String, String>> removedList = new ArrayList<Pair<String, String>>(databaseList);

            // Entries only installed were added; entries only in the database were removed
            addedList.removeAll(databaseList);
            // removeAll relies on Pair equality over both names. For example, installed [A,B] and
            // stored [B,C] leave added [A] and removed [C].
            removedList.removeAll(installedList);

            hasAdded = addedList.size() > 0;
            hasRemoved = removedList.size() > 0;

            // The database is written only when the two lists differ.
            if (hasAdded || hasRemoved) {
                Realm realm = DatabaseManager.getInstance().getRealm();
                Realm.Transaction transaction = buildSyncTransaction(addedList, removedList);
                realm.executeTransaction(transaction);
            }
        } catch (Exception e) { e.printStackTrace(); }
        return new Pair<Boolean, Boolean>(hasAdded, hasRemoved);
    }

    /**
     * Runs on the main thread through onPostExecute. The listener may be null.
     */
    protected void onSyncResult(Pair<Boolean, Boolean> result) {
        if (listener != null) {
            listener.onSyncComplete(result.first, result.second);
        }
    }

    @Override
    protected Pair<Boolean, Boolean> doInBackground(Void... params) {
        return syncPackages(params);
    }

    @Override
    protected void onPostExecute(Pair<Boolean, Boolean> result) {
        onSyncResult(result);
    }
}
