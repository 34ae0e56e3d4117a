package com.raldero.appfinder.db.data;

/**
 * The scope of the displayed app list
 */
public enum AppListScope {
    /** Show recently used applications */
    RECENTLY_USED,

    /** Show all applications */
    ALL_APPLICATION,

    /** Display search results */
    RESULTS
}
