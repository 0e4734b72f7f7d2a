package com.mivorio.dev341420.app596037;

/**
 * Result of a DeleteTask for one cache item: a deleted file leaves the item not cached and READY
 * and is announced as AudioCache DELETED; a failure goes out as an AudioCache ERROR for the uri.
 */
public final class DeleteCallback {
	private final AudioCacheService service;
	private final String uri;
	private final String path;
	
	public DeleteCallback(AudioCacheService _service, String _uri, String _path) {
		service = _service;
		uri = _uri;
		path = _path;
	}
	
	public void onDeleted(boolean ok) {
		// The service may have been destroyed while the file was being deleted.
		if (service.cache == null) return;
		if (ok) {
			service.cache.setCached(uri, false);
			service.cache.setStatus(uri, CacheState.READY);
			service.broadcastDeleted(uri, path);
		}
		else service.broadcastFileError(uri);
	}
}
