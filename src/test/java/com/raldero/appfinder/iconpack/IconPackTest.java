/*
 * Robolectric tests of the icon pack feature, in native graphics mode so that decoded icon files
 * hold real pixels. They choose a pack the way a user does: open SettingsActivity, click the
 * "keys_icon_pack" preference, pick a row of the MaterialDialog and confirm. They then decode the
 * files IconPack writes to check pixel colours, or check that the main list still shows icons
 * after a reset, after the pack is uninstalled, or when the pack has no launcher activity. One
 * test parses the pack's shader XML directly through IconShader. Each test ends with
 * Host.endProcess.
 */
package com.raldero.appfinder.iconpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.preference.Preference;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.activity.MainActivity;
import com.raldero.appfinder.activity.PrefsFragment;
import com.raldero.appfinder.activity.SettingsActivity;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconPackTest {

    private final PreferencesManagerNeo prefs = PreferencesManagerNeo.getInstance();

    @After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    private static MaterialDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a MaterialDialog.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The icon pack preference of the settings screen that openChooser opened last. */
    private Preference preference;

    /** Opens the icon pack chooser of the settings screen. */
    private MaterialDialog openChooser() {
        // setup() runs the activity through create, start and resume; the 100 ms idle lets the
        // preference fragment attach.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle(100);
        PrefsFragment fragment = (PrefsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.content);
        preference = fragment.findPreference("keys_icon_pack");
        // The click opens the chooser; the 300 ms idle lets the dialog show before it is read.
        preference.performClick();
        Host.idle(300);
        return dialog();
    }

    /** Picks a row of the chooser and confirms it. */
    private static void choose(int position) {
        ListView list = dialog().getListView();
        // Selects the row by its view, position and an id equal to the position; the positive
        // button then applies the choice.
        list.performItemClick(list.getChildAt(position), position, position);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static AppInfo stored(String packageName) {
        return DatabaseManager.getInstance().queryByPackageName(packageName).get(0);
    }

    private static Bitmap iconOf(String packageName) {
        // BitmapFactory returns null when the file cannot be decoded, so a missing icon fails at
        // getPixel.
        return BitmapFactory.decodeFile(IconPack.getInstance().iconFile(stored(packageName)).getPath());
    }

    @Test
    public void choosingPackRendersEveryIconThroughIt() throws Exception {
        Host.start(MainActivity.class);
        Host.installIconPack();

        MaterialDialog chooser = openChooser();
        assertEquals("Square Icons", chooser.getListView().getAdapter().getItem(1).toString());
        choose(1);
        // The preference holding the pack's package name shows the choice was applied.
        Host.idleUntil(() -> Host.ICON_PACK.equals(prefs.getIconPackName()), 20000);
        Host.idle(300);

        // The appfilter maps the camera app to the pack's own red drawable.
        assertEquals(Color.parseColor("#F44336"), iconOf("com.example.camera").getPixel(32, 32));
        // Others are drawn grey by the shader on the blue back, which shows where the mask cuts.
        Bitmap mail = iconOf("com.example.mail");
        // Masked icons are written 192 px wide; the corner pixel (2, 2) shows the blue back.
        assertEquals(192, mail.getWidth());
        assertEquals(Color.parseColor("#2196F3"), mail.getPixel(2, 2));
        int middle = mail.getPixel(96, 96);
        // Equal red, green and blue channels at the centre mean the shader turned the app's own
        // icon grey.
        assertEquals(Color.red(middle), Color.green(middle));
        assertEquals(Color.green(middle), Color.blue(middle));

        // KeepMemoryService keys its cache by the launcher activity's file, which the lists look up.
        for (android.content.pm.ResolveInfo info : com.raldero.appfinder.helper.PackageHelper.queryLauncherActivities(
                RuntimeEnvironment.getApplication().getPackageManager())) {
            // Only stored packages are compared; the AppInfo and ResolveInfo forms of iconFile
            // must name the same file.
            if (DatabaseManager.getInstance().hasPackage(info.activityInfo.packageName)) {
                assertEquals(IconPack.getInstance().iconFile(stored(info.activityInfo.packageName)), IconPack.getInstance().iconFile(info));
            }
        }

        openChooser();
        choose(0);
        assertEquals("", prefs.getIconPackName());
        // Choosing the default row clears the name and reports no pack.
        assertFalse(prefs.hasIconPack());
    }

    /** Ends the app's process and starts it again: Application, then the main screen. */
    private static MainActivity restart() throws Exception {
        Host.endProcess();
        // onCreate is called by hand, so the Application setup runs again before the main screen
        // starts.
        RuntimeEnvironment.getApplication().onCreate();
        return Host.start(MainActivity.class);
    }

    /** Whether every app row of the main screen shows an icon. */
    private static boolean everyRowHasIcon(MainActivity activity) {
        android.view.ViewGroup list = (android.view.ViewGroup) activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.ImageView icon = (android.widget.ImageView) list.getChildAt(i).findViewById(R.id.icon);
            // Rows without an icon view are skipped, and an empty list counts as true; only an
            // icon view with no drawable fails.
            if (icon != null && icon.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }

    /** Starts the main screen, installs the pack and chooses it in Settings. */
    private void startWithPackChosen() throws Exception {
        Host.start(MainActivity.class);
        Host.installIconPack();
        openChooser();
        choose(1);
        Host.idleUntil(() -> Host.ICON_PACK.equals(prefs.getIconPackName()), 20000);
        Host.idle(300);
    }

    @Test
    public void resetReturnsToDefaultIcons() throws Exception {
        startWithPackChosen();
        assertTrue(IconPack.getInstance().iconFile(stored("com.example.mail")).exists());

        openChooser();
        // The neutral button is reset: it deletes the rendered files, clears the name and sets the
        // summary back to "Default".
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        assertFalse(IconPack.getInstance().iconFile(stored("com.example.mail")).exists());
        assertEquals("", prefs.getIconPackName());
        assertEquals("Default", preference.getSummary().toString());

        final MainActivity activity = restart();
        assertTrue(Host.idleUntil(() -> everyRowHasIcon(activity), 5000));
    }

    @Test
    public void uninstalledPackLeavesAppStarting() throws Exception {
        startWithPackChosen();

        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(Host.ICON_PACK);
        new com.raldero.appfinder.receivers.PackageChangesReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new android.content.Intent(android.content.Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:" + Host.ICON_PACK)));
        // Idles past the 20 s delay that package removal waits, so the removal of the pack has run
        // before the restart.
        Host.idle(20500);

        final MainActivity activity = restart();
        // The app still starts and lists Mail after the chosen pack is gone.
        assertTrue(Host.titles(activity.findViewById(R.id.listView)).contains("Mail"));
        assertTrue(Host.idleUntil(() -> everyRowHasIcon(activity), 5000));
    }

    @Test
    public void packWithoutLauncherActivityRendersEveryIcon() throws Exception {
        final MainActivity main = Host.start(MainActivity.class);
        Host.installIconPack();
        // Removing the pack's main activity leaves it with no launcher activity.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new android.content.ComponentName(Host.ICON_PACK, Host.ICON_PACK + ".MainActivity"));
        ((android.support.v7.widget.Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        openChooser();
        choose(1);
        Host.idleUntil(() -> Host.ICON_PACK.equals(prefs.getIconPackName()), 20000);
        Host.idle(300);

        // Resumes the main screen, which stayed open while settings changed, so it picks up the
        // new pack.
        new android.app.Instrumentation().callActivityOnResume(main);
        assertTrue(Host.idleUntil(() -> everyRowHasIcon(main), 5000));
        final MainActivity restarted = restart();
        assertTrue(Host.idleUntil(() -> everyRowHasIcon(restarted), 5000));
        // The icons match the pack with a launcher activity: a red pack drawable for camera and a
        // blue back for mail.
        assertEquals(Color.parseColor("#F44336"), iconOf("com.example.camera").getPixel(32, 32));
        assertEquals(Color.parseColor("#2196F3"), iconOf("com.example.mail").getPixel(2, 2));
    }

    @Test
    public void shaderParsedFromPackTurnsIconsGrey() throws Exception {
        Host.installIconPack();
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getPackageManager()
                .getResourcesForApplication(Host.ICON_PACK);

        // Looks up the pack's "shader" XML resource by name and type and parses it into a config.
        IconShader.Config config = IconShader.parse(resources.getXml(resources.getIdentifier("shader", "xml", Host.ICON_PACK)));
        Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap shaded = ((BitmapDrawable) IconShader.apply(RuntimeEnvironment.getApplication(),
                new BitmapDrawable(resources, red), config)).getBitmap();

        int pixel = shaded.getPixel(1, 1);
        assertEquals(Color.red(pixel), Color.green(pixel));
        assertTrue(Color.red(pixel) > 0);
        // apply returns a new bitmap; the source bitmap stays red.
        assertEquals(Color.RED, red.getPixel(1, 1));
    }
}
