/*
 * Grouped by phase (loading, expanding, then saving), each with a running status, outcomes and an
 * error; only saving has no cancel.
 */
package com.fennedex.rayyanstudio;

/**
 * The statuses that the playlist managers store and broadcast for their last load, expansion or
 * save.
 */
public enum PlaylistStatus {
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
