/*
 * Robolectric tests for the settings screen, whose PrefsFragment sits in R.id.content. start
 * builds the activity, idles and fetches the fragment. click, choose and press then act on
 * preferences by key and on the latest MaterialDialog, each idling 300 ms, so start must come
 * first. Results are read from the PreferencesManagerNeo singleton, DisplayDimens fields, the
 * database and Robolectric shadows. The editor tests seed the database with storeApps before
 * start, so the dialogs open on known apps.
 */
package com.raldero.appfinder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.raldero.appfinder.Host;
import com.raldero.appfinder.R;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.helper.DisplayDimens;
import com.raldero.common.DensityUtils;
import com.raldero.appfinder.service.KeepMemoryService;
import com.raldero.appfinder.settings.PreferencesManagerNeo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @org.junit.After
    public void endProcess() throws Exception {
        Host.endProcess();
    }

    /**
     * The same singleton the screen writes to, read directly in the assertions.
     */
    private final PreferencesManagerNeo prefs = PreferencesManagerNeo.getInstance();
    private SettingsActivity activity;
    private PrefsFragment fragment;

    private void start() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle(100);
        // Looked up after the idle. If the fragment were not attached, this would be null and the
        // first click would throw.
        fragment = (PrefsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private Preference click(String key) {
        // Returns the preference so callers can check its own state as well as the stored value.
        Preference preference = fragment.findPreference(key);
        preference.performClick();
        Host.idle(300);
        return preference;
    }

    private MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps a row of the latest dialog's list. */
    private void choose(int position) {
        ListView list = dialog().getListView();
        // The row view comes from getChildAt, which only counts rows that have been laid out.
        list.performItemClick(list.getChildAt(position), position, position);
        Host.idle(300);
    }

    private void press(DialogAction action) {
        dialog().getActionButton(action).performClick();
        Host.idle(300);
    }

    @Test
    public void checkBoxPreferencesStoreAndApply() {
        start();

        // One click turns the store-results option off, both in the stored value and in the
        // checkbox.
        CheckBoxPreference playstore = (CheckBoxPreference) click("keys_playstore_result");
        assertFalse(prefs.isEnablePlaystoreResult());
        assertFalse(playstore.isChecked());

        // Turning keep-memory on shows a toast and starts KeepMemoryService. The second click
        // turns it off and stops the same service.
        click("keys_keep_memory");
        assertTrue(prefs.isKeepMemory());
        assertEquals(activity.getString(R.string.keep_memory_started), ShadowToast.getTextOfLatestToast());
        assertEquals(KeepMemoryService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        click("keys_keep_memory");
        assertFalse(prefs.isKeepMemory());
        assertEquals(KeepMemoryService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // The shortcut preferences stay disabled until quick launch is turned on, and then both
        // become enabled.
        assertFalse(fragment.findPreference("keys_ql_shortcuts_use").isEnabled());
        click("keys_quick_launch");
        assertTrue(prefs.isEnableQuickLaunch());
        assertTrue(fragment.findPreference("keys_ql_shortcuts_use").isEnabled());
        assertTrue(fragment.findPreference("keys_ql_shortcuts_editor").isEnabled());
        click("keys_ql_shortcuts_use");
        assertTrue(prefs.isEnableShortcuts());
    }

    @Test
    public void singleChoiceDialogsStoreValuesAndSummaries() {
        start();

        click("keys_span_count");
        // Position 3 of the span-count list stores 5. It also sets DisplayDimens.spanCount to 5
        // and flags a span refresh.
        choose(3);
        assertEquals(5, prefs.getSpanCount());
        assertEquals(5, DisplayDimens.spanCount);
        assertTrue(DisplayDimens.needsSpanRefresh);
        assertEquals(String.format(activity.getString(R.string.keys_span_count_summary), 5),
                fragment.findPreference("keys_span_count").getSummary().toString());

        click("keys_max_recently_used");
        // For the recently-used limit, position 3 stores 3, and the summary is formatted with that
        // number.
        choose(3);
        assertEquals(3, prefs.getMaxRecentlyUsed());
        assertEquals(activity.getString(R.string.keys_max_recently_used_summay, 3),
                fragment.findPreference("keys_max_recently_used").getSummary().toString());

        click("keys_launch_mode");
        // The launch mode waits for the button: choosing position 1 leaves it at 0 until POSITIVE
        // stores 1.
        choose(1);
        assertEquals(0, prefs.getLaunchMode());
        press(DialogAction.POSITIVE);
        assertEquals(1, prefs.getLaunchMode());

        click("keys_vertical_space");
        // Position 2 stores a vertical space of 60, and the screen starts MainActivity.
        choose(2);
        assertEquals(60, prefs.getVerticalSpace());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        click("keys_theme_mode");
        choose(2);
        assertEquals(2, prefs.getThemeMode());
    }

    @Test
    public void multiChoiceDialogsTurnFlagsOnAndOff() {
        start();

        click("keys_search_scope");
        // Tapping row 0 clears app-name matching and leaves package-name matching on. The second
        // round clears row 1, so both end up off.
        choose(0);
        press(DialogAction.POSITIVE);
        assertFalse(prefs.isSearchScopeAppName());
        assertTrue(prefs.isSearchScopePkgName());

        click("keys_search_scope");
        choose(1);
        press(DialogAction.POSITIVE);
        assertFalse(prefs.isSearchScopeAppName());
        assertFalse(prefs.isSearchScopePkgName());

        click("keys_open_keyboard");
        // Row 1 turns on opening the keyboard in the drawer. NEUTRAL then resets to the normal
        // screen on and the drawer off.
        choose(1);
        press(DialogAction.POSITIVE);
        assertTrue(prefs.isOpenKeyboardDrawer());
        click("keys_open_keyboard");
        press(DialogAction.NEUTRAL);
        assertTrue(prefs.isOpenKeyboardNormal());
        assertFalse(prefs.isOpenKeyboardDrawer());
    }

    @Test
    public void assetDialogsShowLicencesAndThanks() {
        start();

        click("keys_open_source_license");
        // The licence and thanks dialogs are checked only for a known phrase in their content.
        assertTrue(dialog().getContentView().getText().toString().contains("Material Dialogs"));
        click("keys_thanks_to");
        assertTrue(dialog().getContentView().getText().toString().contains("Thanks to"));
        click("keys_version");
        assertEquals("1.8.21", fragment.findPreference("keys_version").getSummary().toString());
    }

    private void storeApps(AppInfo... apps) {
        // Saves the apps through the database's own Realm.
        DatabaseManager.getInstance().saveList(DatabaseManager.getInstance().getRealm(), Arrays.asList(apps));
    }

    private static AppInfo app(String title, int quickLaunch, boolean hidden) {
        // The package is com.example. followed by the lowercased title; the quick-launch number is
        // set separately.
        AppInfo app = new AppInfo(title, "", "", "com.example." + title.toLowerCase(), "com.example.Main", title, 1, 1, 0, 0, hidden);
        app.setQuickLaunch(quickLaunch);
        return app;
    }

    private static List<String> titles(List<AppInfo> apps) {
        List<String> titles = new ArrayList<>();
        for (AppInfo app : apps) {
            titles.add(app.getTitle());
        }
        return titles;
    }

    @Test
    public void shortcutsEditorStoresOrderAndClears() {
        // Mail is pinned 1 and Maps 2, and Camera is unpinned. The editor strip therefore shows 2
        // entries, and saving unchanged lists Maps before Mail.
        storeApps(app("Mail", 1, false), app("Maps", 2, false), app("Camera", 0, false));
        prefs.setEnableQuickLaunch(true);
        start();

        click("keys_ql_shortcuts_editor");
        RecyclerView strip = (RecyclerView) ((ViewGroup) dialog().getCustomView().findViewById(R.id.container)).getChildAt(0);
        assertEquals(2, strip.getAdapter().getItemCount());
        press(DialogAction.POSITIVE);
        assertEquals(Arrays.asList("Maps", "Mail"), titles(DatabaseManager.getInstance().quickLaunchQuery()));

        click("keys_ql_shortcuts_editor");
        // Tapping the trash area empties the strip, and after POSITIVE no app is pinned.
        dialog().getCustomView().findViewById(R.id.trash_area).performClick();
        Host.idle(300);
        press(DialogAction.POSITIVE);
        assertTrue(DatabaseManager.getInstance().quickLaunchQuery().isEmpty());
    }

    @Test
    public void hiddenAppsEditorUnhidesOneOrAll() {
        storeApps(app("Mail", 0, true), app("Maps", 0, true), app("Camera", 0, true));
        start();

        click("keys_hidden_apps");
        RecyclerView list = (RecyclerView) dialog().getCustomView().findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        // The trash on the first row unhides that app at once: 3 becomes 2 in both the database
        // and the adapter.
        list.getChildAt(0).findViewById(R.id.trash).performClick();
        Host.idle(300);
        assertEquals(2, DatabaseManager.getInstance().hiddenQuery().size());
        assertEquals(2, list.getAdapter().getItemCount());

        // NEUTRAL followed by POSITIVE unhides the rest.
        press(DialogAction.NEUTRAL);
        press(DialogAction.POSITIVE);
        assertTrue(DatabaseManager.getInstance().hiddenQuery().isEmpty());

        click("keys_hidden_apps");
        // With nothing hidden, the editor shows its empty view.
        assertEquals(View.VISIBLE, dialog().getCustomView().findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void iconLayoutEditorStoresSizes() {
        storeApps(app("Mail", 0, false), app("Maps", 0, false));
        start();

        click("keys_icon_layout_change");
        ((SeekBar) dialog().getCustomView().findViewById(R.id.seekbar1)).setProgress(40);
        ((SeekBar) dialog().getCustomView().findViewById(R.id.seekbar2)).setProgress(10);
        // Progress 40 shows an icon size of 64; with label progress 10, saving stores 64 and 16.
        assertEquals("64", ((TextView) dialog().getCustomView().findViewById(R.id.size1)).getText().toString());
        press(DialogAction.POSITIVE);

        assertEquals(64, prefs.getIconLayoutIconSize());
        assertEquals(16, prefs.getIconLayoutLabelSize());
        // The stored size is in dp, while DisplayDimens.iconSize holds 64 dp converted to pixels
        // and flags a list refresh.
        assertEquals(DensityUtils.dpToPx(activity, 64), DisplayDimens.iconSize);
        assertTrue(DisplayDimens.needsListRefresh);
    }

    @Test
    public void linkPreferencesSendTheirIntents() {
        start();

        click("keys_add_drawer_icon");
        press(DialogAction.POSITIVE);
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(Uri.parse("appfinder://drawer"), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData());

        click("keys_donate");
        assertEquals(DonateActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click("keys_send_feedback");
        // Feedback and recommend are started inside choosers, so the action is read from the
        // wrapped EXTRA_INTENT.
        assertEquals(Intent.ACTION_SENDTO, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click("keys_recommend");
        assertEquals(Intent.ACTION_SEND, ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        click("keys_rating");
        assertEquals(Uri.parse("market://details?id=com.raldero.appfinder"), shadowOf(activity).getNextStartedActivity().getData());
    }
}
