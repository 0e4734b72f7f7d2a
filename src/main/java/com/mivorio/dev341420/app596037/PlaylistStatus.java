package com.mivorio.dev341420.app596037;

/**
 * Status a playlist manager leaves after each step. Stored by name in its preferences and sent
 * as EXTRA_STATUS.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
