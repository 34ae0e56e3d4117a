package com.raldero.appfinder.db.data;

/**
 * Sort by field
 */
public enum SortField {
    /** Sort by apps title */
    NAME,

    /** Sort by apps package name */
    PACKAGE,

    /** Sort by date */
    DATE,

    /** Sort by update date */
    UPDATE_DATE;
}
