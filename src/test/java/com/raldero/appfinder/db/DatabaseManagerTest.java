/*
 * Robolectric tests of DatabaseManager and its Realm store. One test indexes the launcher apps
 * Host installs, writes user state in a Realm transaction, restarts the process and indexes again
 * to show the state is kept. Another checks each select and sort query against the preference
 * values. The others check that a removed package's rows go, and that a store written with schema
 * version 4 is read after a restart. Each test ends by calling Host.endProcess.
 */
package com.raldero.appfinder.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldero.appfinder.Host;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @org.junit.After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    private final DatabaseManager db = DatabaseManager.getInstance();

    private static AppInfo app(String title, String packageName, long installDate) {
        // Passes the title twice, the package name with ".Main" appended, installDate for both
        // date arguments, and 0, 0, false for the rest, so each test sets only the values it
        // checks.
        return new AppInfo(title, "", "", packageName, packageName + ".Main", title, installDate, installDate, 0, 0, false);
    }

    private static List<String> titles(List<AppInfo> apps) {
        List<String> titles = new ArrayList<>();
        for (AppInfo app : apps) {
            titles.add(app.getTitle());
        }
        return titles;
    }

    private void reindex() throws Exception {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals; onFinished flips it.
        final boolean[] finished = {false};
        db.loadApps(new DatabaseManager.LoadListener() {
            public void onProgress(int current, int total, String appInfoTitle) {}
            public void onFinished() { finished[0] = true; }
            public void onLoadCancelled() {}
        });
        // Fails after 20000 ms of idling if onFinished never comes; a cancelled load is not
        // tracked, so it also ends here as a timeout.
        assertTrue(Host.idleUntil(() -> finished[0], 20000));
    }

    private AppInfo stored(String packageName) {
        // get(0) throws IndexOutOfBoundsException when no row has the package.
        return db.queryByPackageName(packageName).get(0);
    }

    @Test
    public void userStateSurvivesRestartAndReindex() throws Exception {
        Host.installLauncherApps();
        reindex();
        final long used = System.currentTimeMillis() - 1000;
        // Setters on managed Realm objects need a write transaction; incrementQuickLaunch runs
        // inside the same one.
        db.getRealm().executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {
                stored("com.example.mail").setRunCount(3);
                stored("com.example.mail").setLastUsedDate(used);
                stored("com.example.maps").setHidden(true);
                db.incrementQuickLaunch(stored("com.example.camera"));
            }
        });

        // Restart first and index again second, so the check covers indexing over an existing
        // store, not just reading it back.
        Host.restartProcess();
        reindex();

        // The launcher apps and the app itself.
        assertEquals(Host.LAUNCHER_APPS.length + 1, db.allSortedQuery().size());
        assertEquals(3, stored("com.example.mail").getRunCount());
        assertEquals(used, stored("com.example.mail").getLastUsedDate());
        assertTrue(stored("com.example.maps").isHidden());
        // One increment inside the transaction gives 1.
        assertEquals(1, stored("com.example.camera").getQuickLaunch());
    }

    @Test
    public void queriesSelectAndSortApps() {
        AppInfo zoo = app("Zoo", "com.a.zoo", 3);
        AppInfo bank = app("bank", "com.c.bank", 1);
        AppInfo chat = app("Chat", "com.b.chat", 2);
        AppInfo hidden = app("Hidden", "com.d.hidden", 4);
        hidden.setHidden(true);
        long now = System.currentTimeMillis();
        zoo.setRunCount(1);
        zoo.setLastUsedDate(now - 3000);
        bank.setRunCount(1);
        bank.setLastUsedDate(now - 2000);
        chat.setRunCount(1);
        chat.setLastUsedDate(now - 1000);
        zoo.setQuickLaunch(2);
        chat.setQuickLaunch(5);
        db.saveList(db.getRealm(), Arrays.asList(zoo, bank, chat, hidden));

        // Title order ignores case: "bank" comes before "Chat", although 'b' sorts after 'C' by
        // code point. Hidden is left out.
        assertEquals(Arrays.asList("bank", "Chat", "Zoo"), titles(db.visibleAppsQuery()));
        assertEquals(Arrays.asList("Hidden"), titles(db.hiddenQuery()));
        // Only Hidden keeps run count 0, because the other three are set to 1; it is listed even
        // though it is hidden.
        assertEquals(Arrays.asList("Hidden"), titles(db.neverRunQuery()));
        // bank has quick launch 0 and is excluded. Chat (5) and Zoo (2) are in this order both by
        // title and by descending count, so this line does not tell those two orders apart.
        assertEquals(Arrays.asList("Chat", "Zoo"), titles(db.quickLaunchQuery()));

        PreferencesManagerNeo.getInstance().setMaxRecentlyUsed(2);
        // Last used: Chat now-1000, bank now-2000, Zoo now-3000. With a limit of 2, Zoo is
        // dropped, and bank is expected first.
        assertEquals(Arrays.asList("bank", "Chat"), titles(db.recentAppsList()));
        PreferencesManagerNeo.getInstance().setMaxRecentlyUsed(0);
        // A limit of 0 gives an empty list, not an unlimited one.
        assertTrue(db.recentAppsList().isEmpty());

        PreferencesManagerNeo.getInstance().setOrderBy("DATE");
        PreferencesManagerNeo.getInstance().setSortBy("DESCENDING");
        // Install dates are Zoo 3, Chat 2 and bank 1, so descending date order is Zoo, Chat, bank;
        // Hidden (4) stays out.
        assertEquals(Arrays.asList("Zoo", "Chat", "bank"), titles(db.visibleAppsQuery()));
    }

    @Test
    public void removePackageDeletesItsRows() {
        db.saveList(db.getRealm(), Arrays.asList(app("Zoo", "com.a.zoo", 1), app("Chat", "com.b.chat", 2)));
        AppInfo zoo = stored("com.a.zoo");

        db.removePackage("com.a.zoo");

        assertFalse(db.hasPackage("com.a.zoo"));
        // The managed object read before the removal is invalid once its row is deleted.
        assertFalse(zoo.isValid());
        assertTrue(db.hasPackageEntry("com.b.chat"));
    }

    @Test
    public void olderStoredSchemaIsMigrated() throws Exception {
        // Writes the store under the name "DB_APPS" with schema version 4 directly, bypassing
        // DatabaseManager.
        Realm old = Realm.getInstance(new RealmConfiguration.Builder().name("DB_APPS").schemaVersion(4).build());
        old.beginTransaction();
        old.copyToRealm(Arrays.asList(app("Zoo", "com.a.zoo", 1)));
        old.commitTransaction();
        // After the restart, DatabaseManager opens that file itself, which is where the migration
        // has to happen.
        Host.restartProcess();

        assertEquals(Arrays.asList("Zoo"), titles(db.visibleAppsQuery()));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DB_APPS");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readUTF();
            assertEquals(5L, in.readLong());
        }
    }
}
