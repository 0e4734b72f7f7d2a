package com.mivorio.dev341420.app596037;

/**
 * When a playlist is expanded. Only a manual expansion exists.
 */
public enum PlaylistExpandMode {
	MANUAL
}
