package com.mivorio.dev341420.app596037;

/**
 * How Playlist.advance was asked for: by the user (MANUAL) or at the end of a track (AUTO).
 */
public enum AdvanceMode {
	MANUAL, AUTO
}
