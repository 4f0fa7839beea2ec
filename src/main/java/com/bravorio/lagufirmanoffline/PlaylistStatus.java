package com.bravorio.lagufirmanoffline;

/**
 * The playlist manager's status, as stored in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading and expanding each have a cancelled state; saving has none.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
