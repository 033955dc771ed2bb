package com.mivorio.dev230101.app214383;

/**
 * The playlist manager's last state, kept in preferences under its enum name.
 */
public enum PlaylistStatus {
    /**
     * Saved by name, so renaming a constant loses the saved state.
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
