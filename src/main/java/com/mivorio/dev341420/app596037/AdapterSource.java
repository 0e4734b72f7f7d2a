package com.mivorio.dev341420.app596037;

/**
 * Per-item cache state and listening position, keyed by the item's uri. Implemented by
 * AudioCacheMap, and by AudioCacheService, which forwards to the map it holds. The list adapters
 * read their row status from it.
 */
public interface AdapterSource {
	int getProgress(String uri);
	
	CacheItem getItem(String uri);
	
	String getCachePath();
	
	void setListener(CacheListener listener);
	
	void setProgress(String uri, int progress);
	
	void setProgressAndStatus(String uri, int progress, CacheState status);
	
	void setStatus(String uri, CacheState status);
	
	void setPath(String uri, String path);
	
	boolean contains(String uri);
	
	boolean isCached(String uri);
	
	void setCached(String uri, boolean value);
	
	CacheState getStatus(String uri);
	
	String getFilePath(String uri);
	
	String getFileName(String uri);
	
	String createPath(String uri);
}
