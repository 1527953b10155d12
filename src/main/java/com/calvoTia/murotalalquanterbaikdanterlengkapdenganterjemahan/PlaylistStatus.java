package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

/**
 * The state of a playlist manager's last job, which it stores and broadcasts by name: loading
 * (ends FRESH, STALE, NOT_FOUND, ERROR_LOADING or CANCELLED_LOADING), expanding and saving.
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
