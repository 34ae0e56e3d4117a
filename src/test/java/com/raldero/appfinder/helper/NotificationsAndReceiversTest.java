/*
 * Robolectric tests of indexing, the quick launch notification, the boot and package receivers,
 * and KeepMemoryService's icon cache. index() installs Host's launcher apps, starts
 * IndexingService and collects the TaskProgress events from the EventBus until the latest one is
 * COMPLETE. The other tests build on the stored rows: they toggle preferences and refresh
 * NotificationHelper, deliver package broadcasts straight to PackageChangesReceiver, send boot
 * broadcasts, or run KeepMemoryService. They then check the notifications, the rows and the
 * BitmapCache. Each test ends with Host.endProcess.
 */
package com.raldero.appfinder.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.receivers.PackageChangesReceiver;
import com.raldero.appfinder.service.IndexingService;
import com.raldero.appfinder.service.KeepMemoryService;
import com.raldero.appfinder.settings.PreferencesManagerNeo;
import com.raldero.common.EventBus;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAndReceiversTest {

    @org.junit.After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferencesManagerNeo prefs = PreferencesManagerNeo.getInstance();
    private final DatabaseManager db = DatabaseManager.getInstance();

    private Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10001);
    }

    /** Indexes the installed launcher apps through IndexingService and returns its progress events. */
    private List<TaskProgress> index() throws Exception {
        final List<TaskProgress> events = new ArrayList<>();
        // Subscribes before the service starts, so the first PROGRESS event is caught.
        EventBus.getInstance().subscribe(TaskProgress.class, new Action1<TaskProgress>() {
            public void call(TaskProgress progress) {
                events.add(progress);
            }
        });
        Host.installLauncherApps();
        // create() then startCommand with flags 0 and start id 1 run the service's start path as a
        // real start would.
        Robolectric.buildService(IndexingService.class).create().startCommand(0, 1);
        // The result is not asserted here, so a timeout shows up as a failure in the caller's
        // assertions.
        Host.idleUntil(() -> !events.isEmpty() && events.get(events.size() - 1).getState() == TaskProgress.TaskState.COMPLETE, 20000);
        return events;
    }

    /** Delivers a package broadcast to the app's receiver as Android does. */
    private void packageBroadcast(String action, String packageName) {
        new PackageChangesReceiver().onReceive(app, new Intent(action, Uri.parse("package:" + packageName)));
    }

    private AppInfo stored(String packageName) {
        return db.queryByPackageName(packageName).get(0);
    }

    @Test
    public void indexingReportsProgressThenCompletes() throws Exception {
        List<TaskProgress> events = index();

        assertEquals(TaskProgress.TaskState.PROGRESS, events.get(0).getState());
        // The event before COMPLETE carries progress 100.
        assertEquals(100, events.get(events.size() - 2).getProgress());
        assertEquals(TaskProgress.TaskState.COMPLETE, events.get(events.size() - 1).getState());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finished notification uses id 1209, separate from the quick launch one.
        Notification done = shadowOf(manager).getNotification(1209);
        assertEquals(app.getString(R.string.indexing_service_notification_done), shadowOf(done).getContentText());
        // After 3100 ms of idling, the finished notification is expected to have been cancelled.
        Host.idle(3100);
        assertNull(shadowOf(manager).getNotification(1209));
    }

    @Test
    public void appsAreIndexedWhenTheirIconsCannotBeSaved() throws Exception {
        // A file where the icon folder belongs makes saving every icon fail.
        new java.io.File(app.getFilesDir(), "icon").createNewFile();
        // Indexing still stores every title even though each icon save fails.
        index();
        for (String[] launcherApp : Host.LAUNCHER_APPS) {
            assertEquals(launcherApp[1], stored(launcherApp[0]).getTitle());
        }
    }

    @Test
    public void notificationFollowsQuickLaunchSettings() throws Exception {
        index();
        prefs.setEnableQuickLaunch(true);
        NotificationHelper.refreshNotifications();
        assertEquals(app.getString(R.string.notification_text), shadowOf(notification()).getContentText());
        // FLAG_ONGOING_EVENT keeps the quick launch notification from being swiped away.
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        prefs.setEnableShortcuts(true);
        NotificationHelper.refreshNotifications();
        // With shortcuts on but no app given a position yet, the title is the empty quick launch
        // text.
        assertEquals(app.getString(R.string.ql_empty_title), shadowOf(notification()).getContentTitle());

        db.getRealm().executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {
                // Positions are set on managed rows, so they must be inside the transaction.
                db.setQuickLaunchPosition(stored("com.example.maps"), 2);
                db.setQuickLaunchPosition(stored("com.example.mail"), 1);
            }
        });
        NotificationHelper.refreshNotifications();
        // Applying the RemoteViews into a FrameLayout parent inflates the real row, so its
        // container's children can be counted: one for each of the two positioned apps.
        ViewGroup row = (ViewGroup) notification().contentView.apply(app, new FrameLayout(app));
        assertEquals(2, ((ViewGroup) row.findViewById(R.id.container)).getChildCount());

        prefs.setEnableQuickLaunch(false);
        NotificationHelper.refreshNotifications();
        // Turning quick launch off removes the notification rather than leaving a stale one.
        assertNull(notification());
    }

    @Test
    public void bootRefreshesNotificationAndStartsKeepMemoryWhenSet() {
        prefs.setEnableQuickLaunch(true);
        // Goes through the registered boot receiver; the 100 ms idle lets it run.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(100);
        assertNotNull(notification());
        // With keep memory off, boot starts no service.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.setKeepMemory(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle(100);
        // The earlier getNextStartedService call returned null, so the next started service here
        // comes from the second boot.
        assertEquals(KeepMemoryService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void packageAddedIsStoredWithUserStateKept() throws Exception {
        index();
        db.getRealm().executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {
                stored("com.example.mail").setRunCount(4);
            }
        });

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.mail");
        // Notes is installed after indexing, so only the ADDED broadcast can store it.
        Host.installLauncherApp("com.example.notes", "Notes");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.notes");
        Host.idle(100);

        assertEquals(4, stored("com.example.mail").getRunCount());
        assertEquals(1, db.queryByPackageName("com.example.mail").size());
        assertEquals("Notes", stored("com.example.notes").getTitle());
    }

    @Test
    public void packageRemovedIsDeletedAfter20sOnlyIfStillGone() throws Exception {
        index();
        // Maps is uninstalled before its broadcast; mail stays installed.
        shadowOf(app.getPackageManager()).deletePackage("com.example.maps");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.maps");
        // An update removes and adds the package again: it is installed when the removal runs.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.mail");
        // At 19000 ms the removal has not run yet.
        Host.idle(19000);
        assertTrue(db.hasPackage("com.example.maps"));

        // At 20500 ms in total, the delayed removal has run: maps is gone, and mail stays because
        // it is still installed.
        Host.idle(1500);
        assertFalse(db.hasPackage("com.example.maps"));
        assertTrue(db.hasPackage("com.example.mail"));
    }

    @Test
    public void keepMemoryCachesEveryIconAndClearsOnStop() throws Exception {
        index();
        ServiceController<KeepMemoryService> service = Robolectric.buildService(KeepMemoryService.class).create().startCommand(0, 1);
        final String path = IconPaths.getIconPath(app, stored("com.example.camera"));
        final String last = IconPaths.getIconPath(app, stored("com.example.maps"));
        // Waits until both the camera and the maps icons are cached.
        Host.idleUntil(() -> BitmapCache.getInstance().getBitmap(path) != null && BitmapCache.getInstance().getBitmap(last) != null, 10000);
        Host.idle(100);
        // Cached bitmaps are scaled to the icon size in dp converted to pixels.
        int size = com.raldero.common.DensityUtils.dpToPx(app, prefs.getIconLayoutIconSize());
        assertEquals(size, BitmapCache.getInstance().getBitmap(path).getWidth());

        service.destroy();
        // A task still running clears the cache through onCancelled once its background loop ends.
        Host.idleUntil(() -> BitmapCache.getInstance().getBitmap(path) == null, 10000);
        assertNull(BitmapCache.getInstance().getBitmap(path));

        // The cache holds about 28 MB: a bitmap past that drops the least recently used one.
        for (int i = 0; i < 8; i++) {
            // Each 1024x1024 ARGB_8888 bitmap takes 1024*1024*4 = 4 MiB. Eight take 32 MiB, which
            // is over the cache size, so large0 is evicted and large7 stays.
            BitmapCache.getInstance().putBitmap("large" + i, android.graphics.Bitmap.createBitmap(1024, 1024, android.graphics.Bitmap.Config.ARGB_8888));
        }
        assertNull(BitmapCache.getInstance().getBitmap("large0"));
        assertNotNull(BitmapCache.getInstance().getBitmap("large7"));
    }
}
