/*
 * The stages a playlist manager goes through while loading, expanding and saving, each with its
 * done, failed or cancelled outcome.
 */
package com.almedor.raydiamond_tetema;

/**
 * The state of a playlist manager's work, kept in its preferences under "STATUS".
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
