/*
 * Robolectric tests for the main search screen. They cover indexing and listing, filtering with
 * highlighting, launching apps and the recent-apps section, dropping uninstalled apps, the sort
 * and layout menus, refresh, the sync on resume, toolbar actions and theme changes. Most tests
 * start in LIST layout through startInList and drive the search with type, which sets the text and
 * waits until the adapter holds the lowercased query. Results are read from Host.titles of the
 * list, from the database through stored, and from Robolectric shadows for started activities,
 * services, popups and toasts.
 */
package com.raldero.appfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.service.IndexingService;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @org.junit.After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    private MainActivity startInList() throws Exception {
        // The layout is stored before creation, so headers and rows appear in the list form that
        // the title assertions expect.
        PreferencesManagerNeo.getInstance().setViewType("LIST");
        return Host.start(MainActivity.class);
    }

    private static void type(final MainActivity activity, String text) throws Exception {
        // The adapter's query is compared in lowercase: typing "Ca" waits until getQuery() returns
        // "ca".
        final String query = text.toLowerCase();
        activity.mSearchText.setText(text);
        // Filtering completes later. The wait allows up to 5 s, then idles a further 100 ms before
        // the caller reads the list.
        Host.idleUntil(() -> query.equals(activity.adapter.getQuery()), 5000);
        Host.idle(100);
    }

    private static View row(MainActivity activity, String title) {
        return Host.row(activity.mListView, title);
    }

    /** Opens the toolbar's sort menu and taps one of its items. */
    private static void chooseSort(MainActivity activity, int itemId) {
        // The sort action opens a popup whose content view wraps the menu's ListView some levels
        // down.
        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_sort, 0);
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Descends through first children until it reaches the ListView; if a first child is not a
        // ViewGroup, the cast throws.
        while (!(content instanceof ListView)) {
            content = ((ViewGroup) content).getChildAt(0);
        }
        ListView list = (ListView) content;
        // Clicks every position whose MenuItem id matches, which is a single click when ids are
        // unique.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, 0);
            }
        }
        Host.idle(500);
    }

    private static AppInfo stored(String packageName) {
        return DatabaseManager.getInstance().queryByPackageName(packageName).get(0);
    }

    @Test
    public void startIndexesAndListsInstalledApps() throws Exception {
        // Started without choosing a layout, so the stored default applies.
        MainActivity activity = Host.start(MainActivity.class);

        List<String> stored = new ArrayList<>();
        for (AppInfo app : DatabaseManager.getInstance().visibleAppsQuery()) {
            stored.add(app.getTitle());
        }
        List<String> shown = Host.titles(activity.findViewById(R.id.listView));
        // Each LAUNCHER_APPS entry holds its title at index 1. Every title must be both stored and
        // shown.
        for (String[] app : Host.LAUNCHER_APPS) {
            assertTrue(stored.contains(app[1]));
            assertTrue(shown.contains(app[1]));
        }
        // The progress dialog is GONE once start has returned with the apps indexed.
        assertEquals(View.GONE, activity.findViewById(R.id.progress_dialog).getVisibility());
    }

    @Test
    public void typingFiltersHighlightsAndEnterOpensFirstResult() throws Exception {
        MainActivity activity = startInList();

        type(activity, "Ca");

        // "Ca" matches Calculator and Camera, which are listed under a Results header.
        assertEquals(Arrays.asList("Results", "Calculator", "Camera"), Host.titles(activity.mListView));
        TextView title = (TextView) row(activity, "Calculator").findViewById(R.id.title);
        // Exactly one colour span covers the two matched characters, 0 to 2, of Calculator.
        ForegroundColorSpan[] spans = ((Spanned) title.getText()).getSpans(0, 2, ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        // The clear action is visible while the search has text.
        assertTrue(activity.mToolbar.getMenu().findItem(R.id.action_remove).isVisible());

        // The search IME action launches the first result, Calculator.
        activity.mSearchText.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.calculator", "com.example.calculator.MainActivity"), launch.getComponent());

        // Empty text brings back the sectioned list with its Applications header.
        type(activity, "");
        assertTrue(Host.titles(activity.mListView).contains("Applications"));
    }

    @Test
    public void searchScopeDecidesWhatMatches() throws Exception {
        MainActivity activity = startInList();
        // With app-name matching off, only package names are searched.
        PreferencesManagerNeo.getInstance().setSearchScopeAppName(false);

        type(activity, "camera");
        // Only the package name com.example.camera matches now.
        assertEquals(Arrays.asList("Results", "Camera"), Host.titles(activity.mListView));

        // With both scopes off nothing can match, so the other-search card is shown and the list
        // wrapper is hidden.
        PreferencesManagerNeo.getInstance().setSearchScopePkgName(false);
        type(activity, "came");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.other_search).getVisibility());
        assertEquals(View.GONE, activity.mListViewWrapper.getVisibility());
    }

    @Test
    public void tappingAppLaunchesItAndAddsItToRecentApps() throws Exception {
        MainActivity activity = startInList();
        type(activity, "mail");

        row(activity, "Mail").performClick();
        // A launch clears the query, and the test waits for that before checking run count,
        // last-used date and recents.
        Host.idleUntil(() -> "".equals(activity.adapter.getQuery()), 5000);
        Host.idle(500);

        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.mail", launch.getComponent().getPackageName());
        assertEquals(1, stored("com.example.mail").getRunCount());
        assertTrue(stored("com.example.mail").getLastUsedDate() > 0);
        assertEquals("", activity.mSearchText.getText().toString());
        Host.idle(500);
        List<String> titles = Host.titles(activity.mListView);
        assertEquals("Recently used", titles.get(0));
        assertEquals("Mail", titles.get(1));
        // Position 1, because position 0 is the Recently used header.
        assertEquals(1, activity.adapter.positionOf(stored("com.example.mail")));
    }

    @Test
    public void recentAppsAreNewestFirstWithoutRepeatsUpToTheLimit() throws Exception {
        MainActivity activity = startInList();
        // With a limit of 2, opening Maps, Mail, Maps and Camera gives [Maps], then [Mail, Maps],
        // then [Maps, Mail], then [Camera, Maps]. The repeated Maps moves to the front instead of
        // appearing twice, and Mail falls past the limit.
        PreferencesManagerNeo.getInstance().setMaxRecentlyUsed(2);
        for (String title : new String[] {"Maps", "Mail", "Maps", "Camera"}) {
            type(activity, title);
            row(activity, title).performClick();
            Host.idle(500);
        }
        List<String> recent = new ArrayList<>();
        for (AppInfo app : activity.adapter.getRecentApps()) {
            recent.add(app.getTitle());
        }
        assertEquals(Arrays.asList("Camera", "Maps"), recent);
    }

    @Test
    public void rowOfUninstalledAppIsDropped() throws Exception {
        MainActivity activity = startInList();
        for (String title : new String[] {"Mail", "Maps"}) {
            type(activity, title);
            row(activity, title).performClick();
            Host.idleUntil(() -> "".equals(activity.adapter.getQuery()), 5000);
            Host.idle(500);
        }
        // The packages are removed only from the package manager. Their rows stay until a tap
        // finds the app missing.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.maps");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.calculator");

        // The first Maps row stands in Recently used.
        row(activity, "Maps").performClick();
        Host.idle(500);
        // Calculator was never opened, so only its Applications row exists.
        row(activity, "Calculator").performClick();
        Host.idle(500);

        assertFalse(DatabaseManager.getInstance().hasPackage("com.example.maps"));
        List<String> titles = Host.titles(activity.mListView);
        assertFalse(titles.contains("Maps"));
        assertFalse(titles.contains("Calculator"));
        // Mail is left as the only recent entry, and the Applications header follows it directly.
        assertEquals(Arrays.asList("Recently used", "Mail", "Applications"), titles.subList(0, 3));
    }

    @Test
    public void sortMenuStoresChoiceAndReordersList() throws Exception {
        MainActivity activity = startInList();

        // The sort_by item stores DESCENDING. Only rows after the Applications header are
        // compared, so the headers and recents are left out.
        chooseSort(activity, R.id.sort_by);

        assertEquals("DESCENDING", PreferencesManagerNeo.getInstance().getSortBy());
        List<String> titles = Host.titles(activity.mListView);
        List<String> apps = titles.subList(titles.indexOf("Applications") + 1, titles.size());
        List<String> expected = new ArrayList<>(apps);
        // The expected list is the same titles in case-insensitive reverse order.
        Collections.sort(expected, Collections.reverseOrder(String.CASE_INSENSITIVE_ORDER));
        assertEquals(expected, apps);

        chooseSort(activity, R.id.order_package);
        // The order item is stored separately from the sort direction.
        assertEquals("PACKAGE", PreferencesManagerNeo.getInstance().getOrderBy());
    }

    @Test
    public void layoutSwitchIsStoredAndNamesTheOtherLayout() throws Exception {
        MainActivity activity = startInList();

        // Toggling from LIST stores GRID, and the item's title then names the layout it would
        // switch back to.
        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_view_list, 0);
        Host.idle(500);

        assertEquals("GRID", PreferencesManagerNeo.getInstance().getViewType());
        assertEquals("Layout : List", activity.mToolbar.getMenu().findItem(R.id.action_view_list).getTitle().toString());
        assertNotNull(row(activity, "Mail"));
        // Grid cells have no package_name view, unlike list rows.
        assertEquals(null, row(activity, "Mail").findViewById(R.id.package_name));
    }

    @Test
    public void refreshStartsIndexingOnceAtATime() throws Exception {
        MainActivity activity = startInList();

        // With no indexing running, refresh starts IndexingService.
        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0);
        assertEquals(IndexingService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // Registers IndexingService as running with the shadow ActivityManager, so the second
        // refresh shows the updating toast instead of starting the service again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, IndexingService.class);
        ActivityManager manager = (ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
        shadowOf(manager).setServices(Collections.singletonList(running));
        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0);
        assertEquals(activity.getString(R.string.toast_alert_updating), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resumeSyncsInstalledAndRemovedApps() throws Exception {
        PreferencesManagerNeo.getInstance().setViewType("LIST");
        // The steps are done by hand to keep the controller for pause and resume: install apps,
        // set up, idle, run the started indexing, then wait up to 20 s for the progress card to
        // hide.
        Host.installLauncherApps();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(300);
        Host.runStartedIndexing();
        final MainActivity activity = controller.get();
        Host.idleUntil(() -> activity.m_progressCardView.getVisibility() != View.VISIBLE, 20000);

        controller.pause();
        // An added app whose label cannot be read is skipped; the other changes are still synced.
        android.content.pm.ActivityInfo broken = Host.installLauncherApp("com.example.broken", "Broken");
        broken.labelRes = 0x7f7f0001;
        // The changed ActivityInfo is registered again, so the package manager returns its new
        // label resource.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(broken);
        Host.installLauncherApp("com.example.notes", "Notes");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.maps");
        // Resume runs the sync. The wait ends once Notes is listed, then the test checks that Maps
        // has left both the list and the database.
        controller.resume();
        Host.idleUntil(() -> Host.titles(activity.mListView).contains("Notes"), 10000);

        assertTrue(Host.titles(activity.mListView).contains("Notes"));
        assertFalse(Host.titles(activity.mListView).contains("Maps"));
        assertFalse(DatabaseManager.getInstance().hasPackage("com.example.maps"));
    }

    @Test
    public void toolbarVoiceSettingsDonateAndMenuKey() throws Exception {
        MainActivity activity = startInList();

        // With checkActivities on, a start that no activity resolves fails, so the voice action
        // reports that it is unavailable. Switching it off lets the speech intent be recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_voice, 0);
        assertEquals(activity.getString(R.string.error_voice_not_available), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_voice, 0);
        Intent speech = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        // Of the two recognised phrases, only the first, maps, becomes the search text.
        Intent result = new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("maps", "mops")));
        shadowOf(activity).receiveResult(speech, android.app.Activity.RESULT_OK, result);
        assertEquals("maps", activity.mSearchText.getText().toString());

        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.mToolbar.getMenu().performIdentifierAction(R.id.action_donate, 0);
        assertEquals(DonateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The menu key opens the toolbar's overflow menu.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_MENU));
        Host.idle(100);
        assertTrue(activity.mToolbar.isOverflowMenuShowing());
    }

    @Test
    public void themeChangeRecreatesScreenAndKeyboardOpensOnStart() throws Exception {
        // Stored before creation; after 1 s of idling the search field must have focus.
        PreferencesManagerNeo.getInstance().setOpenKeyboardNormal(true);
        MainActivity activity = startInList();
        Host.idle(1000);
        assertTrue(activity.mSearchText.hasFocus());

        // Theme mode 2 sets the default night mode to 2. The screen is then either in a
        // configuration change or already destroyed.
        PreferencesManagerNeo.getInstance().setThemeMode(2);
        Host.idle(500);

        assertEquals(2, android.support.v7.app.AppCompatDelegate.getDefaultNightMode());
        assertTrue(activity.isChangingConfigurations() || activity.isDestroyed());
    }
}
