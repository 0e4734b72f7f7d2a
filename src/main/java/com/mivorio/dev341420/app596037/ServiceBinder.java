package com.mivorio.dev341420.app596037;

import android.app.Service;
import android.os.Binder;

/**
 * In-process binder of AudioService and AudioCacheService: hands the bound service itself to the
 * screens' connections.
 */
public final class ServiceBinder extends Binder {
	private final Service service;
	
	public ServiceBinder(Service _service) {
		service = _service;
	}
	
	public Service getService() {
		return service;
	}
}
