package com.mivorio.dev341420.app596037;

import java.util.Locale;

/**
 * Type of a track entry, as written in the PodcastNNNNN_track_types arrays: a podcast feed to be
 * expanded, a remote audio file, a live stream, an asset file or a file on the device.
 */
public enum TrackType {
	PODCAST, REMOTE, STREAM, ASSET, LOCAL;

	public boolean isLiveStream() {
		return this == STREAM;
	}

	/**
	 * The constant named by s (case-insensitive, trimmed), or null for null or an unknown name.
	 */
	public static TrackType fromString(String s) {
		if (s == null) {
			return null;
		}
		String name = s.trim().toUpperCase(Locale.US);
		for (TrackType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * fromString(s), or for an unknown or empty type REMOTE when the file is an http address,
	 * else ASSET.
	 */
	static TrackType of(String s, String file) {
		TrackType type = fromString(s);
		if (type == null) {
			type = (file != null && file.startsWith("http")) ? REMOTE : ASSET;
		}
		return type;
	}
}
