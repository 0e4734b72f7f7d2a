package com.mivorio.dev341420.app596037;

import android.content.Context;

/**
 * State of one cache item, as kept by AudioCacheMap and shown by the screens. Crosses broadcasts
 * as name() (STATUS extra) and comes back through valueOf.
 */
public enum CacheState {
	NONE(R.string.status_none),
	READY(R.string.status_ready),
	QUEUED(R.string.status_queued),
	DOWNLOADING(R.string.status_downloading),
	DOWNLOADED(R.string.status_downloaded),
	STREAMING(R.string.status_streaming),
	PLAYING(R.string.status_playing),
	PAUSED(R.string.status_paused),
	STOPPED(R.string.status_stopped),
	CANCELLED(R.string.status_cancelled),
	ERROR(R.string.status_error);
	
	private final int labelId;
	
	CacheState(int _labelId) {
		labelId = _labelId;
	}
	
	//Text shown for this state
	public String getLabel(Context context) {
		return context.getString(labelId);
	}
}
