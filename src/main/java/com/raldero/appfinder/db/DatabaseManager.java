/*
 * Keeps the app list in a Realm file and rebuilds it from the launcher activities reported by the
 * package manager. loadApps converts each launcher entry on a background task. On the main thread
 * it then gathers pinned, recent, never-run and hidden rows into an in-memory temp Realm, copies
 * their user state onto the fresh list, replaces every stored row with that list, and empties the
 * temp Realm. The queries read sort field and direction from preferences. initialize must run
 * first, because loadApps, getRealm and deleteRealmFiles all read context.
 */
package com.raldero.appfinder.db;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.db.data.SortField;
import com.raldero.appfinder.helper.PackageHelper;
import com.raldero.appfinder.helper.PackageSyncTask;
import com.raldero.appfinder.settings.PreferencesManagerNeo;
import com.raldero.common.FileUtils;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DatabaseManager {

    /**
     * Created eagerly; context stays null until initialize is called.
     */
    private static DatabaseManager instance = new DatabaseManager();
    private Context context;
    private RealmConfiguration realmConfig;

    /**
     * Kept so cancelTasks can cancel the load and the scan that were started last.
     */
    private AsyncTask<Void, String, List<AppInfo>> loadTask;
    private AsyncTask<Void, Void, Pair<Boolean, Boolean>> scanTask;

    public static DatabaseManager getInstance() {
        return instance;
    }

    /**
     * Maps a sort choice to the AppInfo column name passed to findAllSorted; a value with no case
     * here falls back to "title".
     */
    private String getFieldName(SortField sortField) {
        String fieldName = "title";
        switch (sortField) {
            case NAME:
                fieldName = "title";
                break;
            case PACKAGE:
                fieldName = "packageName";
                break;
            case DATE:
                fieldName = "installDate";
                break;
            case UPDATE_DATE:
                fieldName = "updateDate";
                break;
        }
        return fieldName;
    }

    public RealmResults<AppInfo> queryByPackageName(String packageName) {
        return getRealm().where(AppInfo.class).equalTo("packageName", packageName, Case.INSENSITIVE).findAll();
    }

    /**
     * Copies the given lists into the in-memory temp Realm, so the returned results outlive
     * saveList's deleteAll on the main file. The temp Realm stays open and keeps its rows until
     * clearTempRealm runs.
     */
    @SafeVarargs
    public final RealmResults<AppInfo> mergeLists(List<AppInfo>... lists) {

        Realm realm = createTempRealm();

        realm.beginTransaction();
        for (List<AppInfo> appList : lists) {
            realm.copyToRealm(appList);

        }
        // Recent and never-run rows are copied in as well, on top of whatever lists the caller
        // passed.
        realm.copyToRealm(recentAppsList());
        realm.copyToRealm(neverRunQuery());
        realm.commitTransaction();

        return realm.where(AppInfo.class).findAll();
    }

    public void initialize(Context context) {
        this.context = context;
        // Realm.init needs a Context before any Realm instance can be opened.
        Realm.init(context);
    }

    public void startScan(Context context, PackageSyncTask.SyncListener listener) {
        scanTask = new PackageSyncTask(context, listener);
        scanTask.execute();
    }

    public void loadApps(final LoadListener listener) {

        final List<ResolveInfo> launcherApps;
        final int count;

        // If the launcher query throws, the method returns without starting a task and no listener
        // callback fires.
        try {
            launcherApps = PackageHelper.queryLauncherActivities(context.getPackageManager());

            count = launcherApps.size();
        } catch (Exception ex) {
            return;
        }

        loadTask = new AsyncTask<Void, String, List<AppInfo>>() {
            @Override
            protected void onPostExecute(List<AppInfo> result) {
                handleResult(result);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                listener.onLoadCancelled();
            }

            @Override
            protected void onProgressUpdate(String... values) {
                reportProgress(values);
            }

            @Override
            protected List<AppInfo> doInBackground(Void... params) {
                return scanPackages(params);
            }

            protected List<AppInfo> scanPackages(Void[] params) {

                List<AppInfo> list = new ArrayList<>();

                for (int i = 0; i < count; i++) {
                    // A package that fails to convert is skipped without publishing progress, so
                    // the reported index can jump: a failure at i = 2 makes progress go from 2
                    // straight to 4.
                    try {
                        AppInfo appInfo = PackageHelper.createAppInfo(context, launcherApps.get(i));
                        list.add(appInfo);

                        publishProgress(String.valueOf(i + 1), appInfo.getTitle());
                    } catch (Exception ex) {
                    }

                    // Cancellation is checked after each package. The task returns null, and
                    // AsyncTask then calls onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        list = null;
                        break;
                    }
                }

                return list;
            }

            protected void handleResult(List<AppInfo> result) {
                if (result != null) {
                    // Old rows must be copied out before saveList wipes the main Realm, or the
                    // quick launch, usage and hidden state would be lost.
                    RealmResults<AppInfo> oldAppList = mergeLists(quickLaunchQuery(), recentAppsList(), neverRunQuery(), hiddenQuery());

                    copyUserState(oldAppList, result);
                    saveList(getRealm(), result);

                    // clear temp realm
                    clearTempRealm();

                    listener.onFinished();
                }
            }

            protected void reportProgress(String... values) {
                // values[0] is the 1-based index as a string, values[1] the title, both from
                // publishProgress.
                int current = Integer.valueOf(values[0]);
                listener.onProgress(current, count, values[1]);
            }
        };

        loadTask.execute();
    }

    /**
     * Places the app above every pinned entry: if the highest quickLaunch is 3 it gets 4, and if
     * every row is 0 it gets 1.
     */
    public void incrementQuickLaunch(AppInfo appInfo) {

        int max = getRealm().where(AppInfo.class).max("quickLaunch").intValue();

        setQuickLaunchPosition(appInfo, max + 1);
    }

    /**
     * A position of 0 drops the app out of quickLaunchQuery, which only matches values above 0.
     */
    public void setQuickLaunchPosition(AppInfo appInfo, int position) {
        appInfo.setQuickLaunch(position);
        getRealm().copyToRealmOrUpdate(appInfo);
    }

    /**
     * Empties the whole given Realm, not only AppInfo rows, and writes the list in the same
     * transaction.
     */
    public void saveList(Realm realm, List<AppInfo> list) {
        realm.beginTransaction();
        realm.deleteAll();
        realm.copyToRealm(list);
        realm.commitTransaction();
    }

    /**
     * Matches entries through AppInfo.equals. Each old entry stops at its first match, and new
     * entries with no match keep their own values.
     */
    public void copyUserState(List<AppInfo> oldAppList, List<AppInfo> newList) {
        for (AppInfo oldAppInfo : oldAppList) {
            for (AppInfo newAppInfo : newList) {
                if (newAppInfo.equals(oldAppInfo)) {
                    newAppInfo.setQuickLaunch(oldAppInfo.getQuickLaunch());
                    newAppInfo.setLastUsedDate(oldAppInfo.getLastUsedDate());
                    newAppInfo.setRunCount(oldAppInfo.getRunCount());
                    newAppInfo.setHidden(oldAppInfo.isHidden());

                    break;
                }
            }
        }
    }

    /**
     * Built once and then reused; the context parameter is not read.
     */
    public synchronized RealmConfiguration getConfiguration(Context context) {

        if (realmConfig == null) {
            realmConfig = new RealmConfiguration.Builder()
                    .name("DB_APPS")
                    .migration(new AppInfoMigration())
                    .schemaVersion(5L)
                    .build();
        }

        return realmConfig;
    }

    /**
     * Removes the database file, its .lock file and its .management folder from the files
     * directory, so the next open starts with an empty database.
     */
    public void deleteRealmFiles() {
        File realmFile = new File(context.getFilesDir(), "DB_APPS");
        File lockFile = new File(context.getFilesDir(), "DB_APPS" + ".lock");
        File managementFolder = new File(context.getFilesDir(), "DB_APPS" + ".management");

        realmFile.delete();
        lockFile.delete();
        FileUtils.deleteRecursive(managementFolder);
    }

    public void resetQuickLaunch(AppInfo appInfo) {
        setQuickLaunchPosition(appInfo, 0);
    }

    public boolean hasPackage(String packageName) {
        return getRealm().where(AppInfo.class).equalTo("packageName", packageName, Case.INSENSITIVE).findAll().size() > 0;
    }

    /**
     * If opening fails, the files are deleted and the open is retried once; a second failure
     * propagates to the caller.
     */
    public Realm getRealm() {
        try {
            return Realm.getInstance(getConfiguration(context));
        } catch (Exception ex) {
            deleteRealmFiles();
            return Realm.getInstance(getConfiguration(context));
        }
    }

    public boolean hasPackageEntry(String packageName) {
        return getRealm().where(AppInfo.class).equalTo("packageName", packageName, Case.INSENSITIVE).count() > 0;
    }

    /**
     * The stored preference string must match a Sort constant name exactly, or valueOf throws
     * IllegalArgumentException.
     */
    public Sort getSortOrder() {
        PreferencesManagerNeo prefs = PreferencesManagerNeo.getInstance();
        return Sort.valueOf(prefs.getSortBy());
    }

    public void removePackage(String fullPackageName) {
        getRealm().beginTransaction();
        // Unlike the other package lookups here, this match is case-sensitive.
        getRealm().where(AppInfo.class).equalTo("packageName", fullPackageName).findAll().deleteAllFromRealm();
        getRealm().commitTransaction();
    }

    public SortField getSortType() {
        PreferencesManagerNeo prefs = PreferencesManagerNeo.getInstance();
        return SortField.valueOf(prefs.getOrderBy());
    }

    public RealmResults<AppInfo> quickLaunchQuery() {
        // Only pinned rows (quickLaunch above 0) match, highest first.
        return getRealm().where(AppInfo.class).greaterThan("quickLaunch", 0).findAllSorted("quickLaunch", Sort.DESCENDING);
    }

    /**
     * Leaves out hidden apps and orders the rest by the sort field and direction from preferences.
     */
    public RealmResults<AppInfo> visibleAppsQuery() {
        return getRealm().where(AppInfo.class).equalTo("isHidden", false).findAllSorted(getFieldName(getSortType()), getSortOrder());
    }

    public RealmResults<AppInfo> allSortedQuery() {
        return getRealm().where(AppInfo.class).findAllSorted(getFieldName(getSortType()), getSortOrder());
    }

    public RealmResults<AppInfo> neverRunQuery() {
        return getRealm().where(AppInfo.class).equalTo("runCount", 0).findAll();
    }

    public RealmResults<AppInfo> hiddenQuery() {
        return getRealm().where(AppInfo.class).equalTo("isHidden", true).findAll();
    }

    /**
     * Finds the N most recent use dates, with N taken from preferences, and returns every app used
     * since the Nth of them, re-sorted by the user's sort settings. With N = 3 and use dates 50,
     * 40, 30 and 20, minDate is 30 and three apps come back; a tie at 30 adds more. When N is 0
     * the list is empty.
     */
    public List<AppInfo> recentAppsList() {
        List<AppInfo> recentApps = new ArrayList<>();

        // Starting the range at 1 leaves out apps whose lastUsedDate is 0.
        RealmResults<AppInfo> rawRecentApps = getRealm().where(AppInfo.class).between("lastUsedDate", 1L, System.currentTimeMillis())
                .findAllSorted("lastUsedDate", Sort.DESCENDING);

        int maxNumber = PreferencesManagerNeo.getInstance().getMaxRecentlyUsed();
        if (maxNumber != 0) {
            long minDate;
            // Index maxNumber - 1 is the Nth newest row; when there are fewer rows, the oldest row
            // sets the cutoff instead.
            if (rawRecentApps.size() >= maxNumber) {
                minDate = rawRecentApps.get(maxNumber - 1).getLastUsedDate();
            } else if (rawRecentApps.size() > 0) {
                minDate = rawRecentApps.get(rawRecentApps.size() - 1).getLastUsedDate();
            } else {
                return recentApps;
            }

            // query for min date to now
            recentApps.addAll(getRealm().where(AppInfo.class).between("lastUsedDate", minDate, System.currentTimeMillis())
                    .findAllSorted(getFieldName(getSortType()), getSortOrder()));
        }
        return recentApps;
    }

    /**
     * Every call opens the same in-memory Realm named "temp", so all callers share its rows.
     */
    public Realm createTempRealm() {
        return Realm.getInstance(new RealmConfiguration.Builder().name("temp").inMemory().build());
    }

    public void clearTempRealm() {
        Realm realm = createTempRealm();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Sets every pinned app's position to 0 inside a single transaction.
     */
    public void resetAllQuickLaunch() {
        getRealm().beginTransaction();
        for (AppInfo qlApp : quickLaunchQuery()) {
            qlApp.setQuickLaunch(0);
        }
        getRealm().commitTransaction();
    }

    /**
     * Cancels both background tasks with interruption, then closes a Realm instance obtained
     * through getRealm.
     */
    public void cancelTasks() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (scanTask != null) {
            scanTask.cancel(true);
        }
        getRealm().close();
    }

    /**
     * All three callbacks run on the main thread, from AsyncTask's progress, post-execute and
     * cancel callbacks.
     */
    public interface LoadListener {
        public void onProgress(int current, int total, String appInfoTitle);

        public void onFinished();

        public void onLoadCancelled();
    }
}
