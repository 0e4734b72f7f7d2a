package com.mivorio.dev341420.app596037;

/**
 * Listener that the loader receiver puts on a freshly loaded map: the same as ServiceCacheListener,
 * for the receiver's service.
 */
public final class LoaderCacheListener extends ServiceCacheListener {
	
	public LoaderCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
		super(receiver.service);
	}
}
