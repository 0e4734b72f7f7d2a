package com.mivorio.dev341420.app596037;

/**
 * Listener that AudioCacheService puts on its map: each status change goes out as an AudioCache
 * STATUS_CHANGE broadcast and to the service's own listener, if one is set.
 */
public class ServiceCacheListener implements CacheListener {
	private final AudioCacheService service;
	
	public ServiceCacheListener(AudioCacheService _service) {
		service = _service;
	}

	@Override
	public void onStatusChanged(String uri, CacheState status) {
		service.broadcastStatusChange(uri, status);
		if (service.listener != null) service.listener.onStatusChanged(uri, status);
	}
}
