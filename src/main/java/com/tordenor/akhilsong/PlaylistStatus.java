package com.tordenor.akhilsong;

/**
 * What a PlaylistManager last did with its playlist; kept in its preferences.
 */
public enum PlaylistStatus {
    /**
     * LOADING, EXPANDING and SAVING mark work under way; the rest, but UNKNOWN, are outcomes.
     */
    UNKNOWN, LOADING, EXPANDING, SAVING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING, SAVED,
    CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED
}
