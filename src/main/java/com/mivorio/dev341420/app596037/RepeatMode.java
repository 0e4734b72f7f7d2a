package com.mivorio.dev341420.app596037;

/**
 * Repeat mode of a playlist. Stored by name in the preferences.
 */
public enum RepeatMode {
	OFF, ONE_TRACK, ALL_TRACKS
}
