/*
 * Sets up a simulated device around the app under Robolectric and resets its static state
 * afterwards. start installs the fake launcher apps, creates the activity, runs the indexing
 * service the app asked for, and turns the main looper until the progress dialog hides. row,
 * titles and screenshot then read what the screen shows. endProcess resets singletons, open
 * realms, bus subscriptions and refresh flags, so one test leaves nothing behind for the next.
 */
package com.raldero.appfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldero.appfinder.service.IndexingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of a run: the simulated device's other apps, the services that Android would run,
 * and looking at the screen.
 */
public class Host {

    /**
     * Each entry is a package name followed by the label that both the app and its launcher
     * activity get.
     */
    public static final String[][] LAUNCHER_APPS = {
            {"com.example.calculator", "Calculator"},
            {"com.example.camera", "Camera"},
            {"com.example.mail", "Mail"},
            {"com.example.maps", "Maps"},
    };

    /** Installs each app with a MAIN/LAUNCHER activity. */
    public static void installLauncherApps() {
        for (String[] app : LAUNCHER_APPS) {
            installLauncherApp(app[0], app[1]);
        }
    }

    public static ActivityInfo installLauncherApp(String packageName, String label) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        // Install times come from the length of the package name. com.example.mail (16 characters)
        // gets 16000 ms and an update time 1000 ms later, 17000; packages of equal length, such as
        // mail and maps, share a time.
        packageInfo.firstInstallTime = 1000L * packageName.length();
        packageInfo.lastUpdateTime = packageInfo.firstInstallTime + 1000L;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.sourceDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), packageName + ".apk").getPath();
        packageInfo.applicationInfo.publicSourceDir = packageInfo.applicationInfo.sourceDir;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".MainActivity";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = packageInfo.applicationInfo;
        activity.exported = true;
        // The package is installed before its activity is added. The MAIN/LAUNCHER filter then
        // makes queries for launcher activities return it.
        packageManager.installPackage(packageInfo);
        packageManager.addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
        return activity;
    }

    /** Drops the open realms, as a new process of the app would start without them. */
    public static void restartProcess() throws Exception {
        // Reads Realm's private static instances map by reflection and empties it; get(null) works
        // because the field is static.
        java.lang.reflect.Field instances = io.realm.Realm.class.getDeclaredField("instances");
        instances.setAccessible(true);
        ((java.util.Map<?, ?>) instances.get(null)).clear();
    }

    /**
     * Ends the app's process after a test: the JVM keeps static state between tests, so the process
     * state that a new start would not have is dropped here.
     */
    public static void endProcess() throws Exception {
        restartProcess();
        // Two singletons are set to null, and two are replaced by new objects from their
        // no-argument constructors. HttpConnection's getter returns its field directly, so a null
        // there would reach callers.
        setStatic(com.raldero.appfinder.settings.PreferencesManagerNeo.class, "instance", null);
        setStatic(com.raldero.appfinder.iconpack.IconPack.class, "instance", null);
        setStatic(com.raldero.appfinder.db.DatabaseManager.class, "instance", newInstance(com.raldero.appfinder.db.DatabaseManager.class));
        setStatic(com.raldero.common.HttpConnection.class, "instance", newInstance(com.raldero.common.HttpConnection.class));
        // Cancels every bus subscription and clears the bitmap cache, then lowers both refresh
        // flags so the next test starts with no pending refresh.
        com.raldero.common.EventBus.getInstance().clear();
        com.raldero.appfinder.helper.BitmapCache.getInstance().clear();
        com.raldero.appfinder.helper.DisplayDimens.needsListRefresh = false;
        com.raldero.appfinder.helper.DisplayDimens.needsSpanRefresh = false;
    }

    private static Object newInstance(Class<?> type) throws Exception {
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        // setAccessible lets a private constructor be called.
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Looks the field up on that exact class, so a field declared only in a superclass is not
        // found and NoSuchFieldException is thrown.
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static final String ICON_PACK = "com.example.iconpack";

    /**
     * Installs the icon pack app that the build makes into target/iconpack.apk: a launcher activity,
     * an activity for org.adw.launcher.THEMES, and its resources for the package manager to hand out.
     */
    public static void installIconPack() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The icon pack is first installed as a normal launcher app. Its second activity shares
        // the same ApplicationInfo and answers the themes action.
        ActivityInfo launcher = installLauncherApp(ICON_PACK, "Square Icons");
        ActivityInfo themes = new ActivityInfo();
        themes.packageName = ICON_PACK;
        themes.name = ICON_PACK + ".ThemesActivity";
        themes.nonLocalizedLabel = "Square Icons";
        themes.applicationInfo = launcher.applicationInfo;
        themes.exported = true;
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.addOrUpdateActivity(themes);
        packageManager.addIntentFilterForActivity(new ComponentName(ICON_PACK, themes.name), new IntentFilter("org.adw.launcher.THEMES"));

        // AssetManager's no-argument constructor and addAssetPath are not public API, so both are
        // reached by reflection. The APK path is resolved against the working directory.
        java.lang.reflect.Constructor<android.content.res.AssetManager> constructor = android.content.res.AssetManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        android.content.res.AssetManager assets = constructor.newInstance();
        java.lang.reflect.Method addAssetPath = android.content.res.AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
        addAssetPath.setAccessible(true);
        addAssetPath.invoke(assets, new File("target/iconpack.apk").getAbsolutePath());
        // The resources are stored under the pack's package name in ShadowPackageManager's static
        // map. They are built with the app's own display metrics and configuration.
        ShadowPackageManager.resources.put(ICON_PACK, new android.content.res.Resources(assets,
                app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()));
    }

    public static void idle(long millis) {
        // Advances the simulated main-looper clock by the given time, running every task due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs posted main-thread work until the condition holds, letting background tasks finish. */
    public static boolean idleUntil(java.util.function.BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // The deadline is wall-clock time because background threads run in real time. The loop
        // idles the main looper, checks, then sleeps 20 ms to give those threads time. After the
        // deadline the condition is checked once more, so a result that landed during the last
        // sleep still counts.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Runs the IndexingService that the app asked Android to start, as Android would. */
    public static void runStartedIndexing() {
        Intent intent;
        // Drains every service start the app has recorded; starts of other services are taken off
        // the queue and dropped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (IndexingService.class.getName().equals(intent.getComponent().getClassName())) {
                // Creates the service and delivers one start command with flags 0 and start id 1,
                // as a first start would.
                Robolectric.buildService(IndexingService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Installs the launcher apps, launches the app's main screen and runs the indexing it starts. */
    public static <T extends android.app.Activity> T start(Class<T> activityClass) throws InterruptedException {
        // The apps are installed before the activity is built, so its first query for launcher
        // apps sees them.
        installLauncherApps();
        com.raldero.appfinder.host.BillingService.bind();
        final T activity = Robolectric.buildActivity(activityClass).setup().get();
        // Idling first lets start-up work posted to the main looper run, so a service start made
        // there is recorded before runStartedIndexing looks. The wait for the progress dialog
        // allows up to 20 seconds, and the last second of idling lets the list settle.
        idle(300);
        runStartedIndexing();
        idleUntil(() -> activity.findViewById(R.id.progress_dialog).getVisibility() != View.VISIBLE, 20000);
        idle(1000);
        return activity;
    }

    /** The first app row (not a section header) of a list that shows the title, or null. */
    public static View row(ViewGroup list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // Rows whose tag is the Integer -1 count as app rows. Any other tag, including null,
            // is skipped, and the title view is looked up only for matching rows.
            if (Integer.valueOf(-1).equals(child.getTag())
                    && title.equals(((TextView) child.findViewById(R.id.title)).getText().toString())) {
                return child;
            }
        }
        return null;
    }

    /** The texts of the title views that a view tree shows, in layout order. */
    public static List<String> titles(View root) {
        List<String> titles = new ArrayList<>();
        // Pre-order walk: a view's own title comes before those of its children. Views not shown
        // on screen, including any under a hidden parent, are left out.
        if (root.getId() == R.id.title && root.isShown()) {
            titles.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                titles.addAll(titles(((ViewGroup) root).getChildAt(i)));
            }
        }
        return titles;
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a width or height of 0 makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the target folder when it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
