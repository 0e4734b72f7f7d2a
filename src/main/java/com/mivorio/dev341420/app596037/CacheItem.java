package com.mivorio.dev341420.app596037;

/**
 * One entry of an AudioCacheMap: the cached file's path, the item's state, its listening position
 * (-1 when none is saved) and whether the file is downloaded.
 */
public final class CacheItem {
	private static final CacheItem EMPTY = new CacheItem();
	
	String path = "";
	CacheState status = CacheState.NONE;
	int progress = -1;
	boolean cached;
	
	//Shared entry of an unknown uri; not to be changed
	public static CacheItem empty() {
		return EMPTY;
	}
	
	//The file is downloaded
	public boolean isComplete() {
		return cached;
	}
	
	public CacheState getState() {
		return status;
	}
}
