package com.raldero.appfinder.db.data;

/**
 * The layout type
 */
public enum LayoutStyle {
    /**
     * One entry per row, as opposed to the grid below.
     */
    LIST,   // List layout type
    GRID    // Grid layout type
}
