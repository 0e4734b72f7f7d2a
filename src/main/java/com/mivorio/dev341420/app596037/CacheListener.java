package com.mivorio.dev341420.app596037;

/**
 * Told when the status of a cache item changes.
 */
public interface CacheListener {
	void onStatusChanged(String uri, CacheState status);
}
