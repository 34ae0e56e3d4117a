/*
 * Lists the installed apps stored in the Realm database, filters them as the user types, and
 * offers per-app actions, sorting, grid/list layouts and Play Store and web searches. onCreate
 * binds the views, restores preferences, sets up the toolbar, list and a debounced text stream,
 * then loads the list after a short delay and starts indexing if it is empty. Typed text goes
 * through onQueryChanged into filterApps, which rebuilds filteredApps from allApps. The adapter
 * reads query, filteredApps, recentApps and viewType back through its overrides, so those fields
 * must be updated before it is notified. A Realm listener reloads everything on database changes
 * unless needsRefresh marks the change as one the activity made itself.
 */
package com.raldero.appfinder.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.internal.DebouncingOnClickListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.raldero.appfinder.R;
import com.raldero.appfinder.adapter.SectionedAppListAdapter;
import com.raldero.appfinder.db.DatabaseManager;
import com.raldero.appfinder.db.data.AppInfo;
import com.raldero.appfinder.db.data.AppListScope;
import com.raldero.appfinder.db.data.LayoutStyle;
import com.raldero.appfinder.db.data.SortField;
import com.raldero.appfinder.helper.DialogHelper;
import com.raldero.appfinder.helper.DisplayDimens;
import com.raldero.appfinder.helper.IconPaths;
import com.raldero.appfinder.helper.IntentHelper;
import com.raldero.appfinder.helper.LayoutParamsUtils;
import com.raldero.appfinder.helper.NotificationHelper;
import com.raldero.appfinder.helper.PackageHelper;
import com.raldero.appfinder.helper.TaskProgress;
import com.raldero.appfinder.helper.ToolbarTinter;
import com.raldero.appfinder.helper.TransitionUtils;
import com.raldero.appfinder.iconpack.IconPack;
import com.raldero.appfinder.search.PlayStoreSearch;
import com.raldero.appfinder.service.IndexingService;
import com.raldero.appfinder.settings.PreferencesManagerNeo;
import com.raldero.common.BitmapLoader;
import com.raldero.common.DensityUtils;
import com.raldero.common.EventBus;
import com.raldero.common.FileUtils;
import com.raldero.common.KeyboardUtils;
import com.raldero.common.ServiceUtils;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.Sort;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class MainActivity extends AppCompatActivity implements DialogHelper.AppActionListener {

    /**
     * Request code sent with the voice recognition intent and matched again in onActivityResult.
     */
    protected static final int REQ_CODE_SPEECH_INPUT = 0;

    @InjectView(R.id.main_icon)
    ImageView mMainIcon;

    @InjectView(R.id.toolbar)
    Toolbar mToolbar;

    @InjectView(R.id.toolbar_container)
    ViewGroup mToolbarContainer;

    @InjectView(R.id.shadow)
    View mShadow;

    @InjectView(R.id.listView)
    RecyclerView mListView;

    @InjectView(R.id.listViewWrapper)
    ViewGroup mListViewWrapper;

    @InjectView(R.id.search_text)
    EditText mSearchText;

    @InjectView(R.id.search_google_play)
    TextView mSearchGooglePlay;

    @InjectView(R.id.search_web)
    TextView mSearchWeb;

    @InjectView(R.id.other_search)
    CardView mOtherSearch;

    @InjectView(R.id.extra_search_container)
    ViewGroup mExtraSearchContainer;

    @InjectView(R.id.google_play_suggest)
    CardView mGooglePlaySuggest;

    @InjectView(R.id.top_layout)
    ViewGroup mTopLayout;

    @InjectView(R.id.content_container)
    ViewGroup mContent;

    @InjectView(R.id.progress_dialog)
    CardView m_progressCardView;

    @InjectView(R.id.extra_text)
    TextView m_progressText;

    /**
     * Created in setupViews; its span count changes later only through the resume action set by
     * openSettings.
     */
    protected GridLayoutManager layoutManager;

    /**
     * Stays -1 until restoreThemeMode fills it from preferences or from the saved state;
     * onSaveInstanceState stores it under "THEME_MODE".
     */
    private int themeMode = -1;
    /**
     * Assigned by openSettings and run on every onResume from then on, since nothing clears it.
     * Its flag checks make repeat runs do nothing unless settings changed again.
     */
    private Runnable resumeAction;
    private int itemGap = 0;
    /**
     * Bottom gap in pixels used by the item decoration; recomputed from the vertical-space
     * preference in updateListPadding.
     */
    private int itemSpacing = 0;

    /**
     * Replaced from the database by loadAppList, the sort menu and onRemoveFromRecent; addToRecent
     * and the click handlers edit it in place.
     */
    private List<AppInfo> recentApps;

    // Search
    private boolean needsRefresh = false;
    /**
     * Null until the first loadAppList, and observeSearchText skips filtering while it is null.
     * Every later load replaces it with a new database query.
     */
    private List<AppInfo> allApps;
    /**
     * The list the adapter shows: a copy of allApps when there is no query, otherwise the matches
     * that filterApps refills in place.
     */
    private List<AppInfo> filteredApps;
    /**
     * Lowercased current query; loadAppList resets it to "" before the text stream re-emits the
     * field's content.
     */
    private String query;
    /**
     * These three defaults are overwritten by restoreSortPreferences during onCreate.
     */
    private Sort sortOrder = Sort.ASCENDING;
    private SortField sortKey = SortField.NAME;
    private LayoutStyle viewType = LayoutStyle.LIST;

    private Subscription searchSubscription;
    private Subscription progressSubscription;
    private Subscription dataSubscription;
    /**
     * Toolbar item that clears the search; onQueryChanged shows it only while the query is
     * non-empty.
     */
    private MenuItem removeMenuItem;

    // Search
    private PlayStoreSearch playStoreSearch;
    /**
     * Rebuilt on every loadPlayStoreResults call, so it always refers to the layout of the latest
     * request.
     */
    private PlayStoreSearch.SearchCallback searchCallback;

    private PackageManager packageManager;

    /**
     * The adapter owns no data of its own: its getters return the activity's live fields, so
     * replacing allApps or filteredApps and then notifying is enough to change what it shows.
     */
    protected SectionedAppListAdapter adapter = new SectionedAppListAdapter(this) {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder holder = super.onCreateViewHolder(parent, viewType);
            // On tablets, section headers drop their divider, and in grid mode they get 8dp of
            // left padding to line up with the grid's list padding.
            if(viewType == VIEW_TYPE_HEADER) {
                View sectionContainer = holder.itemView.findViewById(R.id.section_container);
                if(isTabletLayout()) {
                    holder.itemView.findViewById(R.id.section_divider).setVisibility(View.GONE);
                    if(MainActivity.this.viewType.equals(LayoutStyle.GRID)) {
                        sectionContainer.setPadding(DisplayDimens.DpConverter.toPx(8), 0, 0, 0);
                    }
                }
            }
            return holder;
        }

        @Override
        public void onItemClick(AppInfo appInfo) {
            try {
                if (PackageHelper.isInstalled(packageManager, appInfo.getPackageName())) {
                    onLaunch(appInfo);
                } else {
                    // The app is no longer installed, so its row is dropped, from the recently used
                    // apps too. The flag stops the Realm listener from reloading the whole list
                    // because of this removal.
                    needsRefresh = true;
                    filteredApps.remove(appInfo);
                    recentApps.remove(appInfo);
                    DatabaseManager.getInstance().removePackage(appInfo.getPackageName());
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onItemLongClick(AppInfo appInfo, AppListScope scope) {
            try {
                if (PackageHelper.isInstalled(packageManager, appInfo.getPackageName())) {
                    DialogHelper.showAppActions(MainActivity.this, appInfo, MainActivity.this, scope);
                } else {
                    DatabaseManager.getInstance().removePackage(appInfo.getPackageName());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getQuery() {
            return query;
        }

        @Override
        public List<AppInfo> getResults() {
            return filteredApps;
        }

        @Override
        public List<AppInfo> getRecentApps() {
            return recentApps;
        }

        @Override
        public LayoutStyle getViewMode() {
            return viewType;
        }

    };

    /**
     * Any commit to the Realm reloads all lists through loadAppList, unless needsRefresh is set.
     * In that case the flag is cleared and the adapter only redraws, which covers exactly one
     * change. For example, onHide sets the flag, commits its transaction, and the resulting event
     * clears the flag without reloading.
     */
    private RealmChangeListener<Realm> realmListener = new RealmChangeListener<Realm>() {

        @Override
        public void onChange(Realm realm) {
            if (!needsRefresh) {
                try {
                    loadAppList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                needsRefresh = false;
                adapter.notifyDataSetChanged();
            }
        }

    };

    /**
     * Registered from applyStartupPreferences on each onStart and removed in onDestroy.
     */
    private PreferencesManagerNeo.OnPreferenceChangedListener prefsListener = new PreferencesManagerNeo.OnPreferenceChangedListener() {

        @Override
        public void onPreferenceChanged(String key) {
            // Only the theme key is handled; recreate runs onCreate again, where restoreThemeMode
            // picks up the new preference value.
            if ("KEYS_THEME_MODE".equals(key)) {
                // Set the theme mode for the restarted Activity
                AppCompatDelegate.setDefaultNightMode(PreferencesManagerNeo.getInstance().getThemeMode());
                recreate();
            }
        }

    };

    /**
     * Every tablet branch in this class depends on this; here it returns false, so those branches
     * run only where it is overridden.
     */
    protected boolean isTabletLayout() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // applyTheme, restoreThemeMode and setDefaultNightMode all run before super.onCreate so
        // the chosen night mode applies when the activity is created.
        applyTheme();

        restoreThemeMode(savedInstanceState);

        // Apply the theme mode before the Activity is created
        AppCompatDelegate.setDefaultNightMode(themeMode);

        super.onCreate(savedInstanceState);

        // When the phone layout's launch-mode preference equals 1, this finishes the activity and
        // starts DrawerActivity; its return value is ignored here and onCreate carries on.
        redirectToDrawerIfNeeded();

        setContentView(getLayoutResId());
        // Must follow setContentView, because every method below reads the bound view fields.
        ButterKnife.inject(this);

        // Runs before setupToolbar and setupViews because the menu title and the span lookup both
        // read viewType.
        restoreSortPreferences();
        // Shows the list, hides the extra search cards and creates the first PlayStoreSearch
        // instance.
        showExtraSearch(false, "");
        // Subscribes to indexing progress before refreshAppList can start the indexing service.
        observeIndexingProgress();
        NotificationHelper.refreshNotifications();
        setupToolbar();
        setupViews();
        observeSearchText();
        updateListPadding();
        setupItemDecoration();

        // Hide search items for the moment
        ActionMenuView menuView = (ActionMenuView)mToolbar.findViewById(R.id.action_voice).getParent();
        // Hides every toolbar action view by alpha; animateIntro later fades them back in one by
        // one.
        for(int i=menuView.getChildCount()-1;i>=0;i--) {
            menuView.getChildAt(i).setAlpha(0.0f);
        }

        // Populate list after the animation starts
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshAppList();
                animateIntro();

                // Fade in
                mListView.setTranslationY(DensityUtils.dpToPx(getApplicationContext(), 8.0f));
                mListView.setAlpha(0.0f);
                mListView.postOnAnimationDelayed(new Runnable() {
                    @Override public void run() {
                        mListView.animate().translationY(0.0f).setDuration(300).alpha(1.0f).setInterpolator(new DecelerateInterpolator()).start();
                    }
                }, 300);
            }
        }, 200);
    }

    /**
     * Subclasses may replace this; the default sets up a fade transition.
     */
    protected void applyTheme() {
        TransitionUtils.fadeTransition(this);
    }

    /**
     * Restore the theme mode from savedInstanceState if the Activity is recreated
     */
    private void restoreThemeMode(Bundle savedInstanceState) {
        // Get the current theme mode from preferences
        int prefMode = PreferencesManagerNeo.getInstance().getThemeMode();
        // A fresh start takes the preference. A recreated activity compares the saved mode with
        // the current preference: if they differ, for example saved 1 and preference 2, it adopts
        // 2 and recreates again so the new mode applies.
        if (savedInstanceState == null) {
            themeMode = prefMode;
        } else {
            themeMode = savedInstanceState.getInt("THEME_MODE");
            if (themeMode != prefMode) {
                themeMode = prefMode;
                recreate();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the mode so restoreThemeMode can detect a preference change across recreation.
        savedInstanceState.putInt("THEME_MODE", themeMode);
    }

    protected void setupViews() {

        mSearchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The search action or the Enter key clicks the RecyclerView's child at index 1 if
                // it is laid out. Nothing is clicked when filteredApps is empty, but the event
                // still counts as handled in that case.
                if (actionId == EditorInfo.IME_ACTION_SEARCH ||

                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (filteredApps.size() > 0) {
                        View view = mListView.getChildAt(1);
                        if (view != null)
                            view.performClick();
                    }

                    handled = true;
                }
                return handled;
            }
        });

        // Headers and list-mode items span the full row; grid items take one column. With a span
        // count of 4, for example, a grid row holds four apps while a list row holds one.
        layoutManager = new GridLayoutManager(this, DisplayDimens.spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanCount = 0;
                if(adapter.isHeader(position)) {
                    spanCount = DisplayDimens.spanCount;
                } else {
                    switch(viewType) {
                        case LIST:
                            spanCount = DisplayDimens.spanCount;
                            break;
                        case GRID:
                            spanCount = 1;
                            break;
                        default:
                            spanCount = DisplayDimens.spanCount;
                            break;
                    }
                }

                return spanCount;
            }
        });
        // Sections with no apps show no header.
        adapter.shouldShowHeadersForEmptySections(false);

        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(layoutManager);
        mListView.setItemAnimator(new DefaultItemAnimator());

        // Needs setupToolbar to have inflated the menu first, which onCreate ensures by calling it
        // earlier.
        removeMenuItem = mToolbar.getMenu().findItem(R.id.action_remove);
        // The adapter's click handlers and the Play Store result clicks use this, so it must be
        // set before the list is populated.
        packageManager = getPackageManager();

        // Tablets get transparent padding-free cards with 2dp corners; phones get square cards.
        if(isTabletLayout()) {
            mExtraSearchContainer.setBackgroundColor(Color.TRANSPARENT);
            float padding = DensityUtils.dpToPx(this, 2f);
            mExtraSearchContainer.setPadding(0, 0, 0, 0);
            mOtherSearch.setRadius(padding);
            mGooglePlaySuggest.setRadius(padding);
        } else {
            mOtherSearch.setRadius(0.0f);
            mGooglePlaySuggest.setRadius(0.0f);
        }

        // Both cards reuse a section title view, each with its own tinted icon and text.
        TextView section1 = (TextView)mOtherSearch.findViewById(R.id.section_title);
        section1.setCompoundDrawablesWithIntrinsicBounds(ToolbarTinter.tintDrawableRes(this, R.drawable.ic_global, R.color.item_section), null, null, null);
        section1.setText(R.string.extra_other_search);

        TextView section2 = (TextView)mGooglePlaySuggest.findViewById(R.id.section_title);
        section2.setCompoundDrawablesWithIntrinsicBounds(ToolbarTinter.tintDrawableRes(this, R.drawable.ic_play, R.color.item_section), null, null, null);
        section2.setText(R.string.did_you_find_this);

        mSearchGooglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // query holds the lowercased text last filtered, or "" after a reset.
                IntentHelper.searchGooglePlay(MainActivity.this, query);
            }
        });
        mSearchWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    IntentHelper.searchWeb(MainActivity.this, query);
                } catch (Exception e) {
                    // Shows the exception's cause, which may be null.
                    Toast.makeText(MainActivity.this, "Error : "+e.getCause(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    private boolean redirectToDrawerIfNeeded() {
        boolean redirected = false;
        if (!isTabletLayout() && PreferencesManagerNeo.getInstance().getLaunchMode() == 1) {
            redirected = true;
            finish();
            startActivity(new Intent(this, DrawerActivity.class));
        }
        return redirected;
    }

    protected void startVoiceSearch() {

    	// If no voice recognizer can take the intent, a toast is shown instead.
    	try {
    		IntentHelper.startVoiceRecognition(this, REQ_CODE_SPEECH_INPUT);
    	} catch (Exception e) {
        	Toast.makeText(this, R.string.error_voice_not_available, Toast.LENGTH_SHORT).show();
    	}
    }

    /**
     * Receiving speech input
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQ_CODE_SPEECH_INPUT: {
            // Only the first recognized phrase is used. Setting it as the search text sends it
            // through the same debounced stream as typing.
            if (resultCode == RESULT_OK) {

                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String query = result.get(0);
                mSearchText.setText(query);
            }
            break;
        }

        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void observeSearchText() {
        // Emits only after 300 ms without further changes, waiting on the io scheduler, then
        // handles the text on the main thread. Each emission cancels any Play Store search in
        // flight. Filtering waits until allApps has been loaded.
        searchSubscription = RxTextView
            .textChanges(mSearchText)
            .debounce(300,TimeUnit.MILLISECONDS, Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<CharSequence>() {
                @Override
                public void call(CharSequence cs) {
                    if(playStoreSearch!=null) {
                        playStoreSearch.cancel();
                    }
                    if(allApps!=null) {
                        onQueryChanged(cs);
                    }
                }
            });
    }

    private void observeIndexingProgress() {
        // PROGRESS events show the percentage, for example 42 as "42%" and a newline; Locale.US
        // keeps the digits in Western form. COMPLETE swaps the progress card for the list and
        // opens the keyboard.
        progressSubscription = EventBus.getInstance().subscribe(TaskProgress.class, new Action1<TaskProgress>() {

            @Override
            public void call(TaskProgress progress) {
                if (progress.getState().equals(TaskProgress.TaskState.PROGRESS)) {
                    m_progressText.setText(String.format(Locale.US, "%d%%", progress.getProgress()) + "\n");
                }
                if (progress.getState().equals(TaskProgress.TaskState.COMPLETE)) {
                    TransitionUtils.fadeIn(mListViewWrapper, 0);
                    m_progressCardView.setVisibility(View.GONE);
                    mListViewWrapper.setVisibility(View.VISIBLE);
                    showSearchKeyboard();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        // Focus moves to the top layout, away from the search field. After 500 ms the keyboard
        // preferences are applied and the preference listener is registered.
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        mTopLayout.requestFocus();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applyStartupPreferences();
            }
        }, 500);
    }

    private void applyStartupPreferences() {
        // Phones use the normal open-keyboard preference; tablet layouts use the drawer one.
        if (!isTabletLayout()) {
            if (PreferencesManagerNeo.getInstance().isOpenKeyboardNormal()) {
                showSearchKeyboard();
            }
        } else {
            if (PreferencesManagerNeo.getInstance().isOpenKeyboardDrawer()) {
                showSearchKeyboard();
            }
        }
        // Watch for theme changes
        PreferencesManagerNeo.getInstance().addListener(prefsListener);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the soft keyboard for whichever view holds focus.
        KeyboardUtils.hideKeyboard(getCurrentFocus());
    }

    @Override
    protected void onResume() {
        // A pending action from openSettings runs first, then a database scan starts on every
        // resume.
        super.onResume();
        // Launch any pending actions
        if (resumeAction != null) {
            resumeAction.run();
        }

        DatabaseManager.getInstance().startScan(this, null);
    }

    @Override
    protected void onDestroy() {
        // Teardown: the preference listener, text subscription, all Realm change listeners,
        // database tasks and the remaining subscriptions are released. Database tasks are
        // cancelled only when IndexingService is not running, so an indexing run in progress
        // continues.
        EventBus.getInstance().clear();
        // Stop listening for changes
        PreferencesManagerNeo.getInstance().removeListener(prefsListener);

        if(searchSubscription != null) {
            searchSubscription.unsubscribe();
        }

        // Release our Realm instance
        DatabaseManager.getInstance().getRealm().removeAllChangeListeners();

        if (!ServiceUtils.isServiceRunning(this, IndexingService.class)) {
            DatabaseManager.getInstance().cancelTasks();
        }

        if(progressSubscription != null) {
            progressSubscription.unsubscribe();
        }
        if(dataSubscription != null) {
            dataSubscription.unsubscribe();
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the toolbar's overflow menu; other keys keep their default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            mToolbar.showOverflowMenu();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onLaunch(final AppInfo appInfo) {
        if (appInfo != null) {
            try {
                IntentHelper.launchApp(this, appInfo.getPackageName(), appInfo.getActivityName());
                TransitionUtils.slideInRight(this);
                needsRefresh = true;
                DatabaseManager.getInstance().getRealm().executeTransaction(new Realm.Transaction() {
                    @Override public void execute(Realm realm) {
                        appInfo.setRunCount(appInfo.getRunCount() + 1);
                        appInfo.setLastUsedDate(System.currentTimeMillis());
                    }
                });
                addToRecent(appInfo);
                mSearchText.setText("");
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_app_not_found, Toast.LENGTH_SHORT).show();
                if (!PackageHelper.isInstalled(packageManager, appInfo.getPackageName())) {
                    needsRefresh = true;
                    allApps.remove(appInfo);
                    filteredApps.remove(appInfo);
                    DatabaseManager.getInstance().removePackage(appInfo.getPackageName());
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onShowDetails(AppInfo appInfo) {
        IntentHelper.openAppDetails(this, appInfo.getPackageName());
    }

    @Override
    public void onCreateShortcut(AppInfo appInfo) {
        // The shortcut icon comes from the icon pack's file when one is chosen, otherwise from the
        // default icon path.
        Bitmap icon = BitmapLoader.loadBitmap(this, PreferencesManagerNeo.getInstance().hasIconPack()?IconPack.getInstance().iconFile(appInfo).getPath():IconPaths.getIconPath(getApplicationContext(), appInfo));
        IntentHelper.createShortcut(this, appInfo.getPackageName(), appInfo.getActivityName(), appInfo.getTitle(), icon);
    }

    @Override
    public void onAddQuickLaunch(final AppInfo appInfo) {
        // needsRefresh is set before the write so the Realm event only redraws instead of
        // reloading; notifications are then refreshed to show the new quick-launch set.
        needsRefresh = true;
        DatabaseManager.getInstance().getRealm().executeTransaction(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                DatabaseManager
                        .getInstance()
                        .incrementQuickLaunch(appInfo);
            }
        });
        NotificationHelper.refreshNotifications();
    }

    @Override
    public void onRemoveQuickLaunch(final AppInfo appInfo) {
        // Same pattern as onAddQuickLaunch, resetting the app's quick-launch state instead.
        needsRefresh = true;
        DatabaseManager.getInstance().getRealm().executeTransaction(new Realm.Transaction() {
            @Override public void execute(Realm realm) {
                DatabaseManager
                        .getInstance()
                        .resetQuickLaunch(appInfo);
            }
        });
        NotificationHelper.refreshNotifications();
    }

    @Override
    public void onViewOnPlayStore(AppInfo appInfo) {
        IntentHelper.openStorePage(this, appInfo.getPackageName());
    }

    @Override
    public void onUninstall(AppInfo appInfo) {
        IntentHelper.uninstallPackage(this, appInfo.getPackageName());
    }

    @Override
    public void onRemoveFromRecent(final AppInfo appInfo) {
        // isValid guards against an app already deleted from the Realm. A last-used date of 0
        // takes the app out of recent use, and recentApps is reloaded from the database inside the
        // same transaction.
        needsRefresh = true;
        DatabaseManager.getInstance().getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                if(appInfo.isValid()){
                    appInfo.setLastUsedDate(0L);
                    recentApps = DatabaseManager.getInstance().recentAppsList();
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onHide(final AppInfo appInfo) {
        needsRefresh = true;
        // The row's position is taken while it is still in the list.
        int position = adapter.positionOf(appInfo);
        DatabaseManager.getInstance().getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                appInfo.setHidden(true);
                filteredApps.remove(appInfo);
            }
        });
        // Only the hidden row is animated out; the Realm event from the commit just redraws
        // because needsRefresh was set.
        adapter.notifyItemRemoved(position);
    }

    /**
     * Copy the apk and display a share dialog
     */
    @Override
    public void onShare(AppInfo appInfo) {
        // The package file is copied off the main thread into the cache directory as the package
        // name plus ".apk", for example com.example.app.apk. It is then shared through a content
        // URI from the app's FileProvider authority. A non-cancelable progress dialog covers the
        // copy and is dismissed whether it succeeds or not.
        final String packageName = appInfo.getPackageName();
        final File packageFile = PackageHelper.getPackageFile(MainActivity.this, packageName);
        final File cacheFile = new File(getCacheDir(), packageName+".apk");

        new AsyncTask<Void, Integer, Boolean>() {

            private MaterialDialog progressDialog;

            @Override
            protected void onPreExecute() {
                progressDialog = new MaterialDialog.Builder(MainActivity.this)
                        .progress(true, 0)
                        .content(R.string.toast_alert_updating)
                        .cancelable(false)
                        .show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                return FileUtils.copyFile(packageFile, cacheFile);
            }

            @Override
            protected void onPostExecute(Boolean copied) {
                if (copied) {
                    try {
                        Uri fileUri = FileProvider.getUriForFile(MainActivity.this, "com.raldero.appfinder.fileprovider", cacheFile);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        intent.setType("text/plain");
                        startActivity(Intent.createChooser(intent, getString(R.string.appmenu_export_apk)));
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Export Error", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Export Error", Toast.LENGTH_SHORT).show();
                }

                if(progressDialog != null) {
                    progressDialog.dismiss();
                }

            }

        }.execute();
    }

    private boolean onToolbarItemSelected(MenuItem item) {
        // Handles the toolbar menu; each handled item returns true.
        switch (item.getItemId()) {
        case R.id.action_remove:
            // Clearing empties the field (which resets the filter after the debounce), reopens the
            // keyboard, leaves results mode and hides the Play Store card.
            mSearchText.setText("");
            showSearchKeyboard();
            adapter.setShowingResults(false);
            adapter.notifyDataSetChanged();
            mGooglePlaySuggest.setVisibility(View.GONE);
            return true;
        case R.id.action_voice:
            startVoiceSearch();
            return true;
        case R.id.action_sort:
            showSortMenu();
            return true;
        case R.id.action_view_list:
            // Toggles the layout and titles the item with the next layout, saves the choice, and
            // re-sets the adapter so rows are rebuilt for the new style. Padding is then
            // recomputed for grid or list.
            viewType = (viewType == LayoutStyle.LIST) ? LayoutStyle.GRID : LayoutStyle.LIST;
            updateViewTypeTitle(item, toggleViewType(viewType));
            PreferencesManagerNeo.getInstance().setViewType(viewType.name());
            mListView.setAdapter(adapter);
            updateListPadding();
            return true;
        case R.id.action_refresh:
            startIndexing();
            return true;
        case R.id.action_donate:
            startActivity(new Intent(MainActivity.this, DonateActivity.class));
            TransitionUtils.slideInRight(this);
            return true;
        case R.id.action_settings:
            openSettings();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the opposite style; the menu title shows this so it names what a tap switches to.
     */
    private LayoutStyle toggleViewType(LayoutStyle viewType) {
        return viewType == LayoutStyle.LIST ? LayoutStyle.GRID : LayoutStyle.LIST;
    }

    /**
     * Moves an app to the front and keeps the list at the maximum size. With a maximum of 3 and
     * [A,B,C], launching B gives [B,A,C]; launching D gives [D,A,B,C], trimmed to [D,A,B]. The
     * loop stops at the first match, so at most one entry is removed.
     */
    private void addToRecent(final AppInfo appInfo) {
        // Avoid possible duplicates: an app already in the list moves to the front.
        for (AppInfo entry : recentApps) {
            if (entry.getPackageName().equals(appInfo.getPackageName())) {
                recentApps.remove(entry);
                break;
            }
        }
        recentApps.add(0, appInfo);
        if (recentApps.size() > PreferencesManagerNeo.getInstance().getMaxRecentlyUsed()) {
            recentApps.remove(recentApps.size()-1);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * When the query changes filter the list of apps and display a "search app store" if we have no results
     */
    private void onQueryChanged(CharSequence s) {
        // A non-empty query with matches shows the list; with no matches it shows the extra search
        // cards using the original-case text. An empty query restores the full list. Both paths
        // switch the adapter's results mode.
        query = s.toString().toLowerCase();
        final int filterCount = query.length() > 0 ? filterApps(query) : 0;

        if (query.length() > 0) {

            if (filterCount > 0) {
                showExtraSearch(false, "");
            } else {
                showExtraSearch(true, s.toString());
            }
            adapter.setShowingResults(true);
        } else {
            resetFilter();
            adapter.setShowingResults(false);
        }

        if (removeMenuItem != null) {
            removeMenuItem.setVisible(query.length() > 0);
        }

    }

    /**
     * Filter the list of apps based on the given query
     *
     * @return the number of matching apps, or -1 if the list is not loaded yet
     */
    private int filterApps(String query) {
        // Refills filteredApps in place from allApps with case-insensitive substring matches,
        // skipping Realm objects that are no longer valid. The name and package checks count only
        // when their search-scope preferences are on. For example, query "map" matches the title
        // "Maps" because "maps" contains "map".
        if (filteredApps == null)
            return -1;
        filteredApps.clear();
        boolean searchTitle = PreferencesManagerNeo.getInstance().isSearchScopeAppName();
        boolean searchPackage = PreferencesManagerNeo.getInstance().isSearchScopePkgName();
        for (int i = 0; i < allApps.size(); i++) {
            AppInfo app = allApps.get(i);
            if (app.isValid()) {
                String label = app.getTitle().toLowerCase();
                String packageName = app.getPackageName().toLowerCase();
                String tag = app.getTag().toLowerCase();

                boolean searchInTitle = label.contains(query);
                boolean searchInPackage = packageName.contains(query);
                boolean searchInTag = tag.contains(query);
                if (!searchTitle)
                    searchInTitle = false;
                if (!searchPackage)
                    searchInPackage = false;
                if (!searchTitle)
                    searchInTag = false;

                if (searchInTitle || searchInPackage || searchInTag) {
                    filteredApps.add(app);
                }
            }
        }
        adapter.notifyDataSetChanged();
        return filteredApps.size();
    }

    private void showExtraSearch(boolean show, final String query) {

        // Shows either the list or the extra search container, never both, and replaces
        // playStoreSearch with a new instance on every call.
        mListViewWrapper.setVisibility(show?View.GONE:View.VISIBLE);

        mExtraSearchContainer.setVisibility(show?View.VISIBLE:View.GONE);

        playStoreSearch = new PlayStoreSearch();

        // When Play Store results are enabled, the card is hidden first, then checked again after
        // 1000 ms. A query of two or more characters either reveals the card (if it is hidden or
        // still parked at the 1000dp offset that hideSuggestCard sets) or reloads results in
        // place. Empty queries from resets do nothing after the delay.
        if (PreferencesManagerNeo.getInstance().isEnablePlaystoreResult()) {
            hideSuggestCard();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(query) && query.length() >= 2) {

                        // If suggestion card is visible and in position, then the suggestion card is already started
                        if (mGooglePlaySuggest.getVisibility() != View.VISIBLE || mGooglePlaySuggest.getTranslationY() == DisplayDimens.DpConverter.toPx(1000)) {
                            revealSuggestCard(query);
                        } else {
                            loadPlayStoreResults(query);
                        }
                    }
                }
            }, 1000);
        }

    }

    /**
     * Make the Google Play suggestion card visible
     */
    private void revealSuggestCard(final String query) {

        final ViewGroup layout = (ViewGroup) mExtraSearchContainer.findViewById(R.id.playstore_result_layout);
        ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);

        // A layout holding more than the progress bar is cleared back to just a visible progress
        // bar before the card appears.
        if (layout.getChildCount() > 1) {
            progress.setVisibility(View.VISIBLE);
            layout.removeAllViews();
            layout.addView(progress);
        }

        // The card slides to its resting position and fades in over 500 ms; results are requested
        // only when that animation ends.
        mGooglePlaySuggest.setVisibility(View.VISIBLE);

        // @formatter:off
        mGooglePlaySuggest
                .animate()
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(500)
                .translationY(0.0f)
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override public void onAnimationEnd(Animator animation) {
                        loadPlayStoreResults(query);
                    }
                })
                .start();
        // @formatter:on
    }

    private void hideSuggestCard() {

        // @formatter:off
        mGooglePlaySuggest
                .animate()
                .setDuration(300)
                .alpha(0.0f)
                .withEndAction(new Runnable() {
                    @Override public void run() {
                        mGooglePlaySuggest.setTranslationY(DisplayDimens.DpConverter.toPx(1000));
                    }
                })
                .start();
        // @formatter:on
    }

    private void loadPlayStoreResults(final String query) {

        final ViewGroup layout = (ViewGroup) mExtraSearchContainer.findViewById(R.id.playstore_result_layout);
        final ProgressBar progress = (ProgressBar) layout.findViewById(R.id.progress);

        // Same reset as in revealSuggestCard, so repeated searches do not stack old results.
        if (layout.getChildCount() > 1) {
            progress.setVisibility(View.VISIBLE);
            layout.removeAllViews();
            layout.addView(progress);
        }

        searchCallback = new PlayStoreSearch.SearchCallback() {

            @Override
            public void onResults(Map<String, PlayStoreSearch.SearchResult> results) {
                progress.setVisibility(View.GONE);

                // An empty result map adds a full-width, 64dp "no results" row.
                if (results.size() == 0) {
                    TextView t = new TextView(MainActivity.this);
                    t.setGravity(Gravity.CENTER);
                    t.setText(R.string.no_results);
                    layout.addView(t);
                    t.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                    t.getLayoutParams().height = DisplayDimens.DpConverter.toPx(64);
                }

                Set<String> keys = results.keySet();
                for (String packageName : keys) {
                    PlayStoreSearch.SearchResult result = results.get(packageName);
                    // selected marks packages the database already has an entry for. These rows
                    // launch the app and show the installed label; others open the Play Store
                    // page.
                    result.selected = DatabaseManager.getInstance().hasPackageEntry(result.appId);
                    try {
                        addResultView(layout, result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            private void addResultView(ViewGroup layout, final PlayStoreSearch.SearchResult result) {

                ViewGroup entry = (ViewGroup) LayoutInflater.from(MainActivity.this).inflate(R.layout.item_appinfo_detail, null, false);
                // DebouncingOnClickListener ignores rapid repeat taps on the same entry.
                entry.setOnClickListener(new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        if (result.selected) {
                            Intent intent = packageManager.getLaunchIntentForPackage(result.appId);
                            startActivity(intent);
                        } else {
                            IntentHelper.openStorePage(MainActivity.this, result.appId);
                        }
                    }
                });

                TextView title = (TextView) entry.findViewById(R.id.title);
                TextView packageName = (TextView) entry.findViewById(R.id.package_name);
                TextView updateDate = (TextView) entry.findViewById(R.id.update_date);
                ImageView icon = (ImageView) entry.findViewById(R.id.icon);

                // The title is parsed as HTML before display, and the https scheme is prepended to
                // iconUrl for Glide.
                title.setText(Html.fromHtml(result.title));
                packageName.setText(result.appId);
                updateDate.setText(result.selected ? getString(R.string.item_installed) : "");

                Glide
                    .with(MainActivity.this)
                    .load("https://" + result.iconUrl)
                    .fitCenter()
                    .into(icon);

                // Installed entries go to index 0; others are inserted just before the current
                // last child.
                layout.addView(entry, !result.selected ? layout.getChildCount() - 1 : 0);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }

        };

        // Any earlier request on this instance is cancelled before the new search starts.
        if (playStoreSearch != null) {
            playStoreSearch.cancel();
            playStoreSearch.search(query, searchCallback);
        }
    }

    /**
     * Animate the toolbar into view
     */
    private void animateIntro() {
        // Staggered intro: the shadow, search field and icon fade in. Each toolbar action slides
        // in from -5dp with a delay of 300 ms plus 50 ms per index, so the third action (index 2)
        // starts at 400 ms.
        int start = DensityUtils.dpToPx(MainActivity.this, 5f);
        TransitionUtils.fadeIn(mShadow, 300);
        TransitionUtils.fadeIn(mSearchText, 200);
        TransitionUtils.fadeInSlide(mMainIcon, start, 100);
        if (!isTabletLayout()) {
            TransitionUtils.fadeIn(mToolbarContainer, 0);
        }

        ActionMenuView menuView = (ActionMenuView)mToolbar.findViewById(R.id.action_voice).getParent();
        for (int i=menuView.getChildCount()-1;i>=0;i--) {
            TransitionUtils.fadeInSlide(menuView.getChildAt(i), -start, 300 + i * 50);
        }
    }

    private void showSortMenu() {

        // The popup is anchored on the voice action. A choice reloads both lists from the database
        // and re-filters with the current query.
        View anchorView = mToolbar.findViewById(R.id.action_voice);
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        popupMenu.inflate(R.menu.menu_sort);
        updateSortMenu(popupMenu.getMenu());
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    applySortChoice(item);
                    allApps = DatabaseManager.getInstance().visibleAppsQuery();
                    recentApps = DatabaseManager.getInstance().recentAppsList();
                    filterApps(query);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Update the sort menu to have the correct ascending and field selections
     */
    private void updateSortMenu(Menu menu) {
        // Checks the item for the current sort field and sets the ascending checkbox from
        // sortOrder.
        switch (sortKey) {
        case NAME:
            menu.findItem(R.id.order_title).setChecked(true);
            break;
        case PACKAGE:
            menu.findItem(R.id.order_package).setChecked(true);
            break;
        case DATE:
            menu.findItem(R.id.order_date).setChecked(true);
            break;
        case UPDATE_DATE:
            menu.findItem(R.id.order_update_date).setChecked(true);
            break;
        }
        menu.findItem(R.id.sort_by).setChecked(sortOrder == Sort.ASCENDING);
    }

    /**
     * Apply and store the sort field or order chosen in the sort menu
     */
    private void applySortChoice(MenuItem item) {
        // Field items set sortKey and persist its enum name. The sort_by item flips its checkbox:
        // checked means ascending, unchecked means descending.
        switch (item.getItemId()) {
        case R.id.order_title:
            sortKey = SortField.NAME;
            item.setChecked(true);
            PreferencesManagerNeo.getInstance().setOrderBy(SortField.NAME.name());
            break;
        case R.id.order_package:
            sortKey = SortField.PACKAGE;
            item.setChecked(true);
            PreferencesManagerNeo.getInstance().setOrderBy(SortField.PACKAGE.name());
            break;
        case R.id.order_date:
            sortKey = SortField.DATE;
            item.setChecked(true);
            PreferencesManagerNeo.getInstance().setOrderBy(SortField.DATE.name());
            break;
        case R.id.order_update_date:
            sortKey = SortField.UPDATE_DATE;
            item.setChecked(true);
            PreferencesManagerNeo.getInstance().setOrderBy(SortField.UPDATE_DATE.name());
            break;
        case R.id.sort_by:
            item.setChecked(!item.isChecked());
            sortOrder = (item.isChecked()) ?  Sort.ASCENDING : Sort.DESCENDING;
            PreferencesManagerNeo.getInstance().setSortBy((item.isChecked()) ?  Sort.ASCENDING.name() : Sort.DESCENDING.name());
            break;
        }
    }

    private void resetFilter() {
        showExtraSearch(false, "");
        // Starts again from a fresh copy of allApps, so a later filter never clears the
        // database-backed list itself.
        filteredApps = new ArrayList<AppInfo>(allApps);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Show the keyboard after a delay
     */
    private void showSearchKeyboard() {
        // After 300 ms, focuses the search field and requests the soft keyboard, but only when at
        // least one app is loaded.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(allApps.size()!= 0) {
                    mSearchText.requestFocus();
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(mSearchText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 300);
    }

    /**
     * Load the packages and listen for future changes
     */
    private void refreshAppList() {
        // The listener is attached before the first load. An empty result shows the progress card
        // and starts indexing; the COMPLETE event later swaps the list back in.
        DatabaseManager.getInstance().getRealm().addChangeListener(realmListener);
        if(!loadAppList()) {
            TransitionUtils.fadeIn(m_progressCardView, 0);
            m_progressCardView.setVisibility(View.VISIBLE);
            mListViewWrapper.setVisibility(View.GONE);
            startIndexing();
        }
    }

    private boolean loadAppList() {
    	boolean loaded=false;
        // All three lists are replaced and the adapter is re-attached. Re-setting the same text
        // makes the debounced stream emit again, so any query still typed is re-applied to the new
        // allApps. Returns true only when at least one visible app exists.
        allApps = DatabaseManager.getInstance().visibleAppsQuery();
        filteredApps = new ArrayList<AppInfo>(allApps);
        recentApps = DatabaseManager.getInstance().recentAppsList();
        
        query = "";
        mListView.setAdapter(adapter);
        mListView.setItemAnimator(new DefaultItemAnimator());
        showExtraSearch(false, "");
        if(isTabletLayout()) {
            mListView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mListViewWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        // Force the listener to fire
        mSearchText.setText(mSearchText.getText().toString());

        if (allApps.size() != 0) {
        	loaded=true;
        }        
        return loaded;
    }

    private void startIndexing() {
        // Only one indexing run at a time: if the service is already running, the user gets a
        // toast instead.
        if (ServiceUtils.isServiceRunning(this, IndexingService.class)) {
            Toast.makeText(this, R.string.toast_alert_updating, Toast.LENGTH_SHORT).show();
            return;
        } else {
            startService(new Intent(this, IndexingService.class));
        }
    }

    private void restoreSortPreferences() {
        // valueOf needs each stored string to be an enum constant name, which the setters
        // elsewhere in this class write using name().
        sortOrder = Sort.valueOf(PreferencesManagerNeo.getInstance().getSortBy());
        sortKey = SortField.valueOf(PreferencesManagerNeo.getInstance().getOrderBy());
        viewType = LayoutStyle.valueOf(PreferencesManagerNeo.getInstance().getViewType());
    }

    /**
     * Launch the settings Activity
     */
    private void openSettings() {
        IntentHelper.openAppSettings(this);
        TransitionUtils.slideInRight(this);
        // Runs on the next resume, after settings close. Each flag is cleared before it is acted
        // on, so a change is applied once: a redraw, or a new span count followed by a redraw.
        resumeAction = new Runnable() {
            @Override
            public void run() {
                if(DisplayDimens.needsListRefresh) {
                    DisplayDimens.needsListRefresh = false;
                    adapter.notifyDataSetChanged();
                }
                if(DisplayDimens.needsSpanRefresh) {
                    DisplayDimens.needsSpanRefresh = false;
                    layoutManager.setSpanCount(DisplayDimens.spanCount);
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Returns "" for any style other than LIST or GRID.
     */
    private String getViewTypeLabel(LayoutStyle viewType) {
        String label = "";
        switch (viewType) {
        case LIST:
            label = getString(R.string.action_change_viewtype_list);
            break;
        case GRID:
            label = getString(R.string.action_change_viewtype_grid);
            break;
        }
        return label;
    }

    private void updateViewTypeTitle(MenuItem item, LayoutStyle nextViewType) {
        String viewTypeLabel = getString(R.string.action_change_viewtype);
        // Produces "<view type label> : <next style label>", built with the US locale.
        item.setTitle(String.format(Locale.US, "%s : %s", viewTypeLabel, getViewTypeLabel(nextViewType)));
    }

    private void setupToolbar() {
        mSearchText.setHint(R.string.search_text_hint);
        mToolbar.inflateMenu(R.menu.menu_main);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onToolbarItemSelected(item);
            }
        });
        updateViewTypeTitle(mToolbar.getMenu().findItem(R.id.action_view_list), toggleViewType(viewType));

        // Icons are tinted manually only below Lollipop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ToolbarTinter.tintToolbarIcons(this, mToolbar, R.color.primary_color);
        }
        mMainIcon.setImageResource(R.drawable.ic_search_24dp);
    }

    private void setupItemDecoration() {
        final Drawable divider = ContextCompat.getDrawable(this, R.drawable.details_divider);
        RecyclerView.ItemDecoration itemDecoration = new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // Grid items each get bottom spacing. A list item gets it only when the next
                // position is a header or it is the last item. For example, with 10 items,
                // position 9 becomes 10 after the increment, equals the count and gets the gap.
                int itemPosition = parent.getChildAdapterPosition(view);

                // Make sure it's not a section header
                if(itemPosition != RecyclerView.NO_POSITION && !adapter.isHeader(itemPosition)) {

                    if(viewType.equals(LayoutStyle.GRID)) {
                        outRect.bottom = itemSpacing;
                    } else {
                        // Check if is last item or before is a section header
                        if(adapter.isHeader(itemPosition + 1) || adapter.getItemCount() == ++itemPosition) {
                            outRect.bottom = itemSpacing;
                        }
                    }
                }
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
                if (!viewType.equals(LayoutStyle.GRID)) {
                    // Divider lines are drawn only in list mode, from 64dp past the left padding
                    // to 16dp before the right padding. Section headers, the row before a header
                    // and the last adapter item get none. getChildAt past the last child returns
                    // null, so the last visible row has no next tag.
                    int dividerLeft = parent.getPaddingLeft() + DisplayDimens.DpConverter.toPx(64);
                    int dividerRight = parent.getWidth() - parent.getPaddingRight() - DisplayDimens.DpConverter.toPx(16);
                    final int numChildren = parent.getChildCount();
                    for (int i = 0; i < numChildren; i++) {
                        View child = parent.getChildAt(i);
                        View nextChild = parent.getChildAt(i+1);
                        Object tag = child.getTag();
                        Object tagNext = null;
                        if(nextChild != null) {
                            tagNext = nextChild.getTag();
                        }
                        final int childIndex = mListView.getChildAdapterPosition(child);
                        // Skip section headers and the item before them
                        if (tag != null && (Integer) tag == -2) {
                            continue;
                        }
                        if (tagNext != null && (Integer) tagNext == -2) {
                            continue;
                        }
                        if (childIndex == adapter.getItemCount() - 1) {
                            continue;
                        }
                        final ViewGroup.MarginLayoutParams params = LayoutParamsUtils.getMarginLayoutParams(child);
                        // The line sits just below the child's bottom margin, and its height is
                        // the drawable's intrinsic height.
                        final int dividerTop = child.getBottom() + params.bottomMargin;
                        final int dividerBottom = dividerTop + divider.getIntrinsicHeight();
                        divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                        divider.draw(c);
                    }
                }
            }

        };
        mListView.addItemDecoration(itemDecoration);
    }

    private void updateListPadding() {
        // Spacing is a share of 16dp: a vertical-space preference of 50 gives 50 / 100 * 16 = 8dp.
        // Left and right list padding is 8dp only for tablet grids, otherwise 0.
        itemSpacing = DensityUtils.dpToPx(this, PreferencesManagerNeo.getInstance().getVerticalSpace() / 100f * 16f);
        int itemLeftPadding = DensityUtils.dpToPx(this, isTabletLayout() && viewType.equals(LayoutStyle.GRID) ? 8 : 0);
        mListView.setPadding(itemLeftPadding, 0, itemLeftPadding, 0);
    }

}
