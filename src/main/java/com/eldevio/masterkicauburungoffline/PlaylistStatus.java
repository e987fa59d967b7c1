package com.eldevio.masterkicauburungoffline;

/**
 * The state of a playlist manager's last request. Stored by name in shared preferences and in
 * broadcasts, and read back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored and read back by name, so renaming a constant breaks saved values; reordering does
     * not.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
