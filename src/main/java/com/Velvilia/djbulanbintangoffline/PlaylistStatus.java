package com.Velvilia.djbulanbintangoffline;

/**
 * The step a PlaylistManager is at, or how its last step ended.
 */
public enum PlaylistStatus {
    /**
     * Each step's running value is followed by the ways that step can end.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
