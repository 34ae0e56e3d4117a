/*
 * Keeps one process-wide copy of the app's settings, mirroring a SharedPreferences file in typed
 * fields. init stores the context and file name, registers this object for change callbacks, and
 * lets PreferenceInjector fill each @PreferenceValue field from the file under its key; until then
 * the fields hold their initialisers. Each setter writes its key with apply() and then updates the
 * field, so getters answer from memory without reading the file. Any change to the file, including
 * those made by the setters, is forwarded by key to the registered OnPreferenceChangedListeners.
 * init must run before any setter, since getPreferences needs the stored context.
 */
package com.raldero.appfinder.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.raldero.appfinder.db.data.LayoutStyle;
import com.raldero.appfinder.db.data.SortField;
import com.raldero.preference.PreferenceInjector;
import com.raldero.preference.PreferenceValue;

import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

/**
 * SharedPreferences holds change listeners only weakly; the static instance field is what keeps
 * this listener reachable for the life of the process.
 */
public class PreferencesManagerNeo implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static PreferencesManagerNeo instance = null;

    /**
     * A plain ArrayList accepts duplicates: a listener added twice is called twice per change, and
     * each removeListener call removes only one occurrence.
     */
    private List<OnPreferenceChangedListener> listeners = new ArrayList<>();
    private Context mContext;
    private String prefsName;

    /**
     * Each annotation key must equal the key its setter writes, as with KEYS_QUICK_LAUNCH here, or
     * a stored value would not be read back after a restart; keys mix upper- and lower-case styles
     * and must stay exactly as written.
     */
    @PreferenceValue(key = "KEYS_QUICK_LAUNCH")
    private boolean isEnableQuickLaunch = false;

    @PreferenceValue(key = "KEYS_QUICK_LAUNCH_SHORTCUT")
    private boolean isEnableShortcuts = false;

    @PreferenceValue(key = "KEYS_THEME_MODE")
    private int themeMode = 0;

    @PreferenceValue(key = "KEYS_MAX_RECENTLY_USED")
    private int maxRecentlyUsed = 4;

    /**
     * Holds an enum constant's name as a string; setViewType stores any string unchecked and
     * getViewType returns it as is.
     */
    @PreferenceValue(key = "KEYS_VIEW_TYPE")
    private String viewType = LayoutStyle.GRID.name();

    @PreferenceValue(key = "KEYS_ORDER_BY")
    private String orderBy = SortField.NAME.name();

    @PreferenceValue(key = "KEYS_SORT_BY")
    private String sortBy = Sort.ASCENDING.name();

    @PreferenceValue(key = "keys_playstore_result")
    private boolean isEnablePlaystoreResult = true;

    /**
     * Stored in dp; KeepMemoryService converts this value to pixels for the cached icon bitmaps.
     */
    @PreferenceValue(key = "keys_icon_layout_icon_size")
    private int iconLayoutIconSize = 48;

    @PreferenceValue(key = "keys_icon_layout_label_size")
    private int iconLayoutLabelSize = 12;

    @PreferenceValue(key = "KEYS_OPEN_KEY_BOARD_NORMAL")
    private boolean openKeyboardNormal = true;

    @PreferenceValue(key = "KEYS_OPEN_KEY_BOARD_DRAWER")
    private boolean openKeyboardDrawer = false;

    @PreferenceValue(key = "KEYS_SEARCH_SCOPE_APP_NAME")
    private boolean searchScopeAppName = true;

    @PreferenceValue(key = "KEYS_SEARCH_SCOPE_PKG_NAME")
    private boolean searchScopePkgName = true;

    @PreferenceValue(key = "KEYS_SPAN_COUNT")
    private int spanCount = 4;

    @PreferenceValue(key = "KEYS_LAUNCH_MODE")
    private int launchMode = 0;

    @PreferenceValue(key = "KEYS_VERTICAL_SPACE")
    private int verticalSpace = 100;

    @PreferenceValue(key = "prefs_hash")
    private long hash = 0;

    /**
     * An empty name means no icon pack; hasIconPack reports true only for a non-empty, non-null
     * name.
     */
    @PreferenceValue(key = "prefs_icon_pack_name")
    private String m_iconPackName = "";

    @PreferenceValue(key = "prefs_keep_memory")
    private boolean m_keepMemory = false;

    /**
     * Lazily created and not synchronized, so it is meant to be called from one thread; the
     * instance it returns has no context until init runs.
     */
    public static PreferencesManagerNeo getInstance() {
        if (instance == null) {
            instance = new PreferencesManagerNeo();
        }
        return instance;
    }

    private SharedPreferences getPreferences() {
        // Looked up on every call instead of cached; before init, mContext is null and this throws
        // a NullPointerException.
        return mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void setThemeMode(int themeMode) {
        // The file is written before the field; when apply() is called on the main thread, it
        // notifies change listeners at once, so a listener that calls the getter then still sees
        // the old value.
        getPreferences().edit().putInt("KEYS_THEME_MODE", themeMode).apply();
        this.themeMode = themeMode;
    }

    public void setHash(long hash) {
        getPreferences().edit().putLong("prefs_hash", hash).apply();
        this.hash = hash;
    }

    public void init(Context context, String prefsName) {
        this.mContext = context;
        this.prefsName = prefsName;
        // Registered before loading, so the injector's read is followed by callbacks for every
        // later change to this file, whichever code writes it.
        getPreferences().registerOnSharedPreferenceChangeListener(this);
        // Reads the file once, at init; after that the fields change only through the setters in
        // this class.
        PreferenceInjector.loadPreferences(this, getPreferences());
    }

    public void addListener(OnPreferenceChangedListener listener) {
        listeners.add(listener);
    }

    public void setIconPackName(String name) {
        // Passing an empty string through this setter switches back to default icons, because
        // hasIconPack then returns false.
        getPreferences().edit().putString("prefs_icon_pack_name", name).apply();
        m_iconPackName = name;
    }

    public void setKeepMemory(boolean keepMemory) {
        getPreferences().edit().putBoolean("prefs_keep_memory", keepMemory).apply();
        m_keepMemory = keepMemory;
    }

    public void setMaxRecentlyUsed(int maxRecentlyUsed) {
        getPreferences().edit().putInt("KEYS_MAX_RECENTLY_USED", maxRecentlyUsed).apply();
        this.maxRecentlyUsed = maxRecentlyUsed;
    }

    public void removeListener(OnPreferenceChangedListener listener) {
        listeners.remove(listener);
    }

    public void setViewType(String viewType) {
        getPreferences().edit().putString("KEYS_VIEW_TYPE", viewType).apply();
        this.viewType = viewType;
    }

    public void setEnableQuickLaunch(boolean enableQuickLaunch) {
        getPreferences().edit().putBoolean("KEYS_QUICK_LAUNCH", enableQuickLaunch).apply();
        isEnableQuickLaunch = enableQuickLaunch;
    }

    public boolean isKeepMemory() {
        return m_keepMemory;
    }

    public void setIconLayoutIconSize(int IconLayoutIconSize) {
        getPreferences().edit().putInt("keys_icon_layout_icon_size", IconLayoutIconSize).apply();
        iconLayoutIconSize = IconLayoutIconSize;
    }

    public void setOrderBy(String orderBy) {
        getPreferences().edit().putString("KEYS_ORDER_BY", orderBy).apply();
        this.orderBy = orderBy;
    }

    public void setEnableShortcuts(boolean enableShortcuts) {
        getPreferences().edit().putBoolean("KEYS_QUICK_LAUNCH_SHORTCUT", enableShortcuts).apply();
        isEnableShortcuts = enableShortcuts;
    }

    public boolean hasIconPack() {
        // TextUtils.isEmpty is true for both null and "", so either value means no icon pack is
        // set.
        return !TextUtils.isEmpty(m_iconPackName);
    }

    public String getIconPackName() {
        return m_iconPackName;
    }

    public void setIconLayoutLabelSize(int IconLayoutLabelSize) {
        getPreferences().edit().putInt("keys_icon_layout_label_size", IconLayoutLabelSize).apply();
        iconLayoutLabelSize = IconLayoutLabelSize;
    }

    public void setSortBy(String sortBy) {
        getPreferences().edit().putString("KEYS_SORT_BY", sortBy).apply();
        this.sortBy = sortBy;
    }

    public void setEnablePlaystoreResult(boolean enablePlaystoreResult) {
        getPreferences().edit().putBoolean("keys_playstore_result", enablePlaystoreResult).apply();
        isEnablePlaystoreResult = enablePlaystoreResult;
    }

    public void setSpanCount(int spanCount) {
        // No range check is applied: a value such as 0 or a negative number is stored and returned
        // unchanged.
        getPreferences().edit().putInt("KEYS_SPAN_COUNT", spanCount).apply();
        this.spanCount = spanCount;
    }

    public void setOpenKeyboardNormal(boolean openKeyboardNormal) {
        getPreferences().edit().putBoolean("KEYS_OPEN_KEY_BOARD_NORMAL", openKeyboardNormal).apply();
        this.openKeyboardNormal = openKeyboardNormal;
    }

    public boolean isEnableQuickLaunch() {
        return isEnableQuickLaunch;
    }

    public void setLaunchMode(int launchMode) {
        getPreferences().edit().putInt("KEYS_LAUNCH_MODE", launchMode).apply();
        this.launchMode = launchMode;
    }

    public void setOpenKeyboardDrawer(boolean openKeyboardDrawer) {
        getPreferences().edit().putBoolean("KEYS_OPEN_KEY_BOARD_DRAWER", openKeyboardDrawer).apply();
        this.openKeyboardDrawer = openKeyboardDrawer;
    }

    public boolean isEnableShortcuts() {
        return isEnableShortcuts;
    }

    public int getThemeMode() {
        return themeMode;
    }

    public void setVerticalSpace(int verticalSpace) {
        getPreferences().edit().putInt("KEYS_VERTICAL_SPACE", verticalSpace).apply();
        this.verticalSpace = verticalSpace;
    }

    public void setSearchScopeAppName(boolean searchScopeAppName) {
        getPreferences().edit().putBoolean("KEYS_SEARCH_SCOPE_APP_NAME", searchScopeAppName).apply();
        this.searchScopeAppName = searchScopeAppName;
    }

    public String getViewType() {
        return viewType;
    }

    public void setSearchScopePkgName(boolean searchScopePkgName) {
        getPreferences().edit().putBoolean("KEYS_SEARCH_SCOPE_PKG_NAME", searchScopePkgName).apply();
        this.searchScopePkgName = searchScopePkgName;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getSortBy() {
        return sortBy;
    }

    public int getMaxRecentlyUsed() {
        return maxRecentlyUsed;
    }

    public boolean isEnablePlaystoreResult() {
        return isEnablePlaystoreResult;
    }

    public int getIconLayoutIconSize() {
        return iconLayoutIconSize;
    }

    public int getIconLayoutLabelSize() {
        return iconLayoutLabelSize;
    }

    public boolean isOpenKeyboardNormal() {
        return openKeyboardNormal;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Listeners must not add or remove themselves from inside this callback; changing the
        // ArrayList while this loop iterates throws ConcurrentModificationException.
        for (OnPreferenceChangedListener listener : listeners) {
            listener.onPreferenceChanged(key);
        }
    }

    public boolean isOpenKeyboardDrawer() {
        return openKeyboardDrawer;
    }

    public boolean isSearchScopeAppName() {
        return searchScopeAppName;
    }

    public boolean isSearchScopePkgName() {
        return searchScopePkgName;
    }

    public int getSpanCount() {
        return spanCount;
    }

    public int getLaunchMode() {
        return launchMode;
    }

    public int getVerticalSpace() {
        return verticalSpace;
    }

    /**
     * Starts at 0 until a value is stored with setHash or loaded by init.
     */
    public long getHash() {
        return hash;
    }

    /**
     * Receives only the changed key; it reads the new value through this class's getters.
     */
    public interface OnPreferenceChangedListener {
        void onPreferenceChanged(String key);
    }
}
