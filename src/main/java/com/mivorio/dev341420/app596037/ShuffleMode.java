package com.mivorio.dev341420.app596037;

/**
 * Play order of a playlist.
 */
public enum ShuffleMode {
	SEQUENTIAL, SHUFFLE
}
