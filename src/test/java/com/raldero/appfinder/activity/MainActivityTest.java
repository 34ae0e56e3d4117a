package com.raldero.appfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startIndexesAndListsInstalledApps() throws Exception {
        MainActivity activity = Host.start(MainActivity.class);

        List<String> stored = new ArrayList<>();
        for (AppInfo app : DatabaseManager.getInstance().visibleAppsQuery()) {
            stored.add(app.getTitle());
        }
        List<String> shown = Host.titles(activity.findViewById(R.id.listView));
        for (String[] app : Host.LAUNCHER_APPS) {
            assertTrue(stored.contains(app[1]));
            assertTrue(shown.contains(app[1]));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progress_dialog).getVisibility());
    }
}
