/*
 * Keeps one CacheItem per uri in a HashMap: the getters never add entries and answer for an
 * unknown uri with -1 or CacheItem.empty(), while every setter goes through entry(), which creates
 * one. A status change goes through changeStatus, so the listener hears of it only when the status
 * actually differs. The JSON form and the parcel form carry the same four fields per item, and
 * neither carries the listener. The file names of cached items come from a hash of the uri.
 */
package com.mivorio.dev341420.app596037;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache of one podcast: uri -> CacheItem. Setters create a missing entry, and a
 * changed status is told to the listener. Travels to AudioCacheSaver and back from
 * AudioCacheLoader as a parcelable extra; stored as JSON. The files live in one folder on the
 * external storage.
 */
public final class AudioCacheMap implements AdapterSource, Parcelable {
	//Sentinel for "no map"
	public static final AudioCacheMap EMPTY = new AudioCacheMap();
	
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;
	
	public AudioCacheMap() {
	}
	
	/**
	 * Lazily creates the record, so after any setter contains() is true for that uri.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}
	
	private void changeStatus(String uri, CacheState status) {
		CacheItem item = entry(uri);
		// Setting the same status twice notifies once: PLAYING then PLAYING gives one
		// onStatusChanged call.
		if (item.status == status) return;
		item.status = status;
		if (listener != null) listener.onStatusChanged(uri, status);
	}

	@Override
	public int getProgress(String uri) {
		CacheItem item = items.get(uri);
		// -1 marks an unknown uri, apart from a stored position of 0.
		return item != null ? item.progress : -1;
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// No entry is added here, so isCached, getStatus and getFilePath on an unknown uri read
		// the fields of the empty item.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCachePath() {
		return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev341420.app596037/files/audio";
	}

	@Override
	public void setListener(CacheListener _listener) {
		listener = _listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String uri, int progress, CacheState status) {
		// Progress is stored before the status, so a listener called from changeStatus already
		// sees the new progress.
		entry(uri).progress = progress;
		changeStatus(uri, status);
	}

	@Override
	public void setStatus(String uri, CacheState status) {
		changeStatus(uri, status);
	}

	@Override
	public void setPath(String uri, String path) {
		entry(uri).path = path;
	}

	@Override
	public boolean contains(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public void setCached(String uri, boolean value) {
		entry(uri).cached = value;
	}

	@Override
	public CacheState getStatus(String uri) {
		return getItem(uri).status;
	}

	@Override
	public String getFilePath(String uri) {
		return getItem(uri).path;
	}

	//Hex hash of the uri plus the extension of its last segment
	@Override
	public String getFileName(String uri) {
		String ext = ".mp3";
		String last = Uri.parse(uri).getLastPathSegment();
		// The dot must come after the first character: "ep.m4a" gives ".m4a", while ".hidden" or a
		// segment with no dot keeps ".mp3".
		if (last != null && last.lastIndexOf('.') > 0) ext = last.substring(last.lastIndexOf('.'));
		// The mask reads the hash as unsigned, so a hashCode of -1 gives "ffffffff" and not "-1".
		return Long.toHexString(uri.hashCode() & 0xffffffffL) + ext;
	}

	@Override
	public String createPath(String uri) {
		return getCachePath() + "/" + getFileName(uri);
	}
	
	//Stored form
	String toJson() throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			JSONObject o = new JSONObject();
			o.put("path", item.path);
			o.put("status", item.status.name());
			o.put("progress", item.progress);
			o.put("cached", item.cached);
			json.put(e.getKey(), o);
		}
		return json.toString();
	}
	
	static AudioCacheMap fromJson(String text) throws JSONException {
		AudioCacheMap map = new AudioCacheMap();
		JSONObject json = new JSONObject(text);
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String uri = keys.next();
			JSONObject o = json.getJSONObject(uri);
			CacheItem item = map.entry(uri);
			item.path = o.getString("path");
			// valueOf throws IllegalArgumentException for an unknown name, which AudioCacheLoader
			// catches.
			item.status = CacheState.valueOf(o.getString("status"));
			item.progress = o.getInt("progress");
			item.cached = o.getBoolean("cached");
		}
		return map;
	}

	//Parcelable
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The count goes first so that CREATOR knows how many records to read. The field order
		// below must match createFromParcel.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.path);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.cached ? 1 : 0);
		}
	}
	
	/**
	 * A map rebuilt from a parcel has no listener; the receiver must set one.
	 */
	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			// Reads n records, each in the order writeToParcel wrote them.
			for (int n = in.readInt(); n > 0; n--) {
				CacheItem item = map.entry(in.readString());
				item.path = in.readString();
				item.status = CacheState.valueOf(in.readString());
				item.progress = in.readInt();
				item.cached = in.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
