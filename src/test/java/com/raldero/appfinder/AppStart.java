package com.raldero.appfinder;

import com.raldero.appfinder.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host: installs a few launcher apps, launches the app as Android would,
 * runs the indexing it asks for, prints the titles the list shows and saves a screenshot.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Host.start returns only after indexing has run and the progress dialog is hidden, so the
        // list is filled here.
        MainActivity activity = Host.start(MainActivity.class);
        for (String title : Host.titles(activity.findViewById(R.id.listView))) {
            System.out.println(title);
        }
        // The path is relative to the working directory, the module root under mvn.
        Host.screenshot(activity, new File("target/main-screen.png"));
        System.out.println("Screenshot: target/main-screen.png");
    }
}
