package com.SelneTor.zongi;

/**
 * The state of a PlaylistManager's last load, expand or save.
 */
enum PlaylistStatus {
    UNKNOWN,
    /**
     * LOADING, EXPANDING and SAVING are the states while work is running; the others are outcomes.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
