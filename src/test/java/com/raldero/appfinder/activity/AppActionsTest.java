/*
 * Robolectric tests that long-press app rows on the main screen and tap each button of the actions
 * dialog that appears. They then check the intents, shortcut broadcast, database fields and list
 * updates that the button caused. start stores the LIST view type before creating the activity and
 * keeps the activity in a field, which action and nextActivity read, so every test calls start
 * first. action finds a row by title, checks that the chosen button is visible, clicks it and
 * idles. Afterwards the tests inspect the database and Robolectric shadows.
 */
package com.raldero.appfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The long-press actions dialog on the started main screen. */
@RunWith(RobolectricTestRunner.class)
public class AppActionsTest {

    /**
     * JUnit runs this after every test, whether the test passed or failed.
     */
    @org.junit.After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    /**
     * Set only by start; action and nextActivity dereference it, so calling them before start
     * throws a NullPointerException.
     */
    private MainActivity activity;

    private MainActivity start() throws Exception {
        // The view type is written before the activity is created, so the screen opens in the LIST
        // layout these tests look rows up in.
        PreferencesManagerNeo.getInstance().setViewType("LIST");
        activity = Host.start(MainActivity.class);
        return activity;
    }

    /** Long-presses the app's row and taps a button of the actions dialog. */
    private void action(String title, int buttonId) {
        // Uses whichever row Host.row returns for the title; hideAndRemoveFromRecent relies on
        // this reaching the Recently used copy of Mail.
        Host.row(activity.mListView, title).performLongClick();
        // The long-press must have shown its dialog by now; the most recently created dialog is
        // the one whose button is looked up.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog.findViewById(buttonId);
        // performClick fires on a hidden view too, so without this check a test could pass on an
        // option the dialog does not offer.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Gives the work started by the click 500 ms of idle time before the caller reads any
        // results.
        Host.idle(500);
    }

    private static AppInfo stored(String packageName) {
        // get(0) throws if the package has no stored row.
        return DatabaseManager.getInstance().queryByPackageName(packageName).get(0);
    }

    private Intent nextActivity() {
        // Consumes the next recorded start, so successive calls return successive launches and
        // each action's intent must be read before the next action.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openDetailsStoreAndUninstallSendTheirIntents() throws Exception {
        start();

        action("Mail", R.id.open);
        // Open both launches the app and records the run, taking Mail's run count to 1.
        assertEquals("com.example.mail", nextActivity().getComponent().getPackageName());
        assertEquals(1, stored("com.example.mail").getRunCount());

        action("Calculator", R.id.details);
        Intent details = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:com.example.calculator"), details.getData());

        action("Calculator", R.id.view_on_playstore);
        assertEquals(Uri.parse("market://details?id=com.example.calculator"), nextActivity().getData());

        action("Calculator", R.id.uninstall);
        Intent uninstall = nextActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.example.calculator"), uninstall.getData());
    }

    @Test
    public void createIconAsksLauncherForShortcut() throws Exception {
        start();

        action("Camera", R.id.create_icon);

        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The shortcut request is the most recent broadcast, so it is read from the end of the
        // recorded list.
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Camera", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertNotNull(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.example.camera.MainActivity", launch.getComponent().getClassName());
    }

    @Test
    public void quickLaunchPinsAfterHighestAndUnpins() throws Exception {
        start();

        // Pinning gives each app the number after the highest one stored: Camera gets 1 while
        // nothing is pinned, then Maps gets 2.
        action("Camera", R.id.add_quick_launch);
        action("Maps", R.id.add_quick_launch);
        assertEquals(1, stored("com.example.camera").getQuickLaunch());
        assertEquals(2, stored("com.example.maps").getQuickLaunch());
        // quickLaunchQuery puts Maps (2) ahead of Camera (1), so higher numbers come first.
        assertEquals("Maps", DatabaseManager.getInstance().quickLaunchQuery().get(0).getTitle());

        // Unpinning resets Camera's number to 0 and drops it from the query, leaving only Maps.
        action("Camera", R.id.del_quick_launch);
        assertEquals(0, stored("com.example.camera").getQuickLaunch());
        assertEquals(1, DatabaseManager.getInstance().quickLaunchQuery().size());
    }

    @Test
    public void hideAndRemoveFromRecent() throws Exception {
        start();
        action("Mail", R.id.open);
        // Opening an app clears the search; the recents are read only once the query is empty.
        Host.idleUntil(() -> "".equals(activity.adapter.getQuery()), 5000);
        Host.idle(500);
        assertEquals("Mail", activity.adapter.getRecentApps().get(0).getTitle());

        // The hidden app's own row is the one removed from the list.
        final List<Integer> removed = new ArrayList<>();
        // Records the start position of every removal notification, so the test can require
        // exactly one removal at Camera's own position.
        activity.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        // Captured before hiding, because the row no longer exists afterwards.
        int cameraRow = activity.mListView.getChildAdapterPosition(Host.row(activity.mListView, "Camera"));
        action("Camera", R.id.hide_app);
        assertEquals(Collections.singletonList(cameraRow), removed);
        assertTrue(stored("com.example.camera").isHidden());
        assertFalse(Host.titles(activity.mListView).contains("Camera"));
        assertEquals("Camera", DatabaseManager.getInstance().hiddenQuery().get(0).getTitle());

        // The first "Mail" row is the one in Recently used.
        action("Mail", R.id.remove_recently_used);
        assertTrue(activity.adapter.getRecentApps().isEmpty());
        // Removing the app from Recently used resets its stored last-used date to 0.
        assertEquals(0L, stored("com.example.mail").getLastUsedDate());
    }

    @Test
    public void exportApkSharesCopyThroughFileProvider() throws Exception {
        start();
        // The test writes a few bytes at the Mail package's publicSourceDir so the export has a
        // real file to copy.
        File apk = new File(activity.getPackageManager().getApplicationInfo("com.example.mail", 0).publicSourceDir);
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[] {'P', 'K', 3, 4});
        }

        action("Mail", R.id.export_apk);
        // The export finishes asynchronously. The test waits up to 5 s for a recorded start; peek
        // leaves that start queued for nextActivity.
        Host.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 5000);

        Intent chooser = nextActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream uses the app's FileProvider authority, and the copy is named after the
        // package in the cache directory.
        assertEquals("com.raldero.appfinder.fileprovider", uri.getAuthority());
        assertTrue(new File(activity.getCacheDir(), "com.example.mail.apk").exists());
    }
}
