package com.raldero.appfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

    @org.junit.After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    @Test
    public void drawerShortcutOpensDrawerWithIndexedApps() throws Exception {
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("appfinder://drawer"));
        // resolveActivity goes through the manifest's intent filters, so this fails if the drawer
        // stops handling the custom scheme.
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(shortcut, 0);
        assertEquals(DrawerActivity.class.getName(), resolved.activityInfo.name);

        DrawerActivity drawer = Host.start(DrawerActivity.class);

        assertTrue(Host.titles(drawer.mListView).contains("Calculator"));
        // The first row of the drawer list shows no section divider.
        assertEquals(View.GONE, drawer.mListView.getChildAt(0).findViewById(R.id.section_divider).getVisibility());
    }

    @Test
    public void launchModeDrawerRedirectsMainScreen() {
        // Stored before the activity is built, because the redirect has already happened when
        // setup() returns.
        PreferencesManagerNeo.getInstance().setLaunchMode(1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(main.isFinishing());
        assertEquals(DrawerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchingAppClosesDrawer() throws Exception {
        DrawerActivity drawer = Host.start(DrawerActivity.class);

        // The first result's package is read before the click so the launched intent can be
        // compared against it.
        String packageName = drawer.adapter.getResults().get(0).getPackageName();
        // Row 0 is the Applications header, row 1 its first app.
        drawer.mListView.getChildAt(1).performClick();

        assertTrue(drawer.isFinishing());
        assertEquals(packageName, shadowOf(drawer).getNextStartedActivity().getComponent().getPackageName());
    }
}
