package com.mivorio.dev341420.app596037;

/**
 * Default play mode of an episode: stream it, or download it first.
 */
public enum PlayMode {
	STREAM, DOWNLOAD
}
