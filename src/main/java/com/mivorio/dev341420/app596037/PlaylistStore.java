/*
 * Saves a playlist as a JSON object with "timestamp" and "playlist" keys in an app-private file,
 * and reads it back. Build the store with a playlist to save it, or use the empty constructor,
 * call load, then take the result from toPlaylist. Every load and save moves state from PENDING to
 * RUNNING and ends at FINISHED or FAILED. A load also stops at CANCELLED if another thread sets
 * that state while it runs.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves a playlist to a JSON file in the app's private storage with the time it was written, and
 * loads it again. The playlist manager reads timestamp to tell a fresh file from a stale one and
 * sets state to CANCELLED to stop a load.
 */
public final class PlaylistStore {
	/**
	 * Volatile so that a CANCELLED written by another thread is seen here. load checks it before
	 * opening the file, after each chunk it reads and after parsing.
	 */
	public volatile TaskState state = TaskState.PENDING;
	public long timestamp;

	private Playlist playlist;

	/** For load. */
	public PlaylistStore() {
	}

	/** For save. */
	public PlaylistStore(Playlist _playlist) {
		playlist = _playlist;
	}

	/**
	 * Reads the file. Throws FileNotFoundException if it is absent and IOException if it cannot be
	 * read; content that is not a stored playlist leaves state FAILED.
	 */
	public void load(Context context, String filename) throws IOException {
		// A store cancelled before the load starts never opens the file and stays CANCELLED.
		if (state == TaskState.CANCELLED) {
			return;
		}
		state = TaskState.RUNNING;
		InputStream in = context.openFileInput(filename);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			// A cancel between chunks returns at once. The finally block still closes the stream,
			// and timestamp and playlist stay as they were.
			while ((n = in.read(buffer)) != -1) {
				if (state == TaskState.CANCELLED) {
					return;
				}
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		try {
			// The whole file is decoded as UTF-8 before parsing. A missing "timestamp" or
			// "playlist" key, or a missing "id" or "items" inside the playlist, throws
			// JSONException and ends in FAILED.
			JSONObject root = new JSONObject(bytes.toString("UTF-8"));
			long stored = root.getLong("timestamp");
			Playlist read = fromJson(root.getJSONObject("playlist"));
			if (state == TaskState.CANCELLED) {
				return;
			}
			// The fields are assigned only after parsing and the last cancel check, so a cancelled
			// or failed load never leaves half its result behind.
			timestamp = stored;
			playlist = read;
			state = TaskState.FINISHED;
		} catch (JSONException e) {
			state = TaskState.FAILED;
		}
	}

	/** Writes the playlist with timestamp = now. */
	public void save(Context context, String filename) throws IOException {
		state = TaskState.RUNNING;
		String text;
		try {
			// The timestamp is stamped before the JSON is built, so it keeps the new value even
			// when serialisation then fails.
			timestamp = System.currentTimeMillis();
			JSONObject root = new JSONObject();
			root.put("timestamp", timestamp);
			root.put("playlist", toJson(playlist));
			text = root.toString();
		} catch (JSONException e) {
			state = TaskState.FAILED;
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces any existing file of that name rather than appending to it.
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(text.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		state = TaskState.FINISHED;
	}

	/** The playlist read by load, or null. */
	public Playlist toPlaylist(Context context) {
		return playlist;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	public boolean hasFailed() {
		return state == TaskState.FAILED;
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	/**
	 * Uses the same keys that fromJson reads. "path" holds getFolder and is read back through
	 * setPath. "detailActivity" is written only when non-null, so it loads back as null.
	 */
	private static JSONObject toJson(Playlist p) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", p.getId());
		json.put("title", p.getTitle());
		json.put("description", p.getDescription());
		json.put("imageUrl", p.getImageUrl());
		json.put("link", p.getLink());
		json.put("pubDate", p.getPubDate());
		json.put("path", p.getFolder());
		if (p.getOwnerClassName() != null) {
			json.put("detailActivity", p.getOwnerClassName());
		}
		json.put("currentIndex", p.getCurrentIndex());
		JSONArray items = new JSONArray();
		for (int i = 0; i < p.size(); i++) {
			AudioItem item = p.getItem(i);
			JSONObject o = new JSONObject();
			o.put("uri", item.getUri());
			o.put("type", item.getTrackType().name());
			o.put("title", item.getTitle());
			o.put("description", item.getDescription());
			o.put("artist", item.getArtist());
			o.put("album", item.getAlbum());
			o.put("date", item.getDate());
			o.put("duration", item.getDuration());
			items.put(o);
		}
		json.put("items", items);
		return json;
	}

	private static Playlist fromJson(JSONObject json) throws JSONException {
		// Only "id", "items" and each item's "uri" are required. Other missing strings get
		// optString's default, currentIndex defaults to -1 and duration to 0.
		Playlist p = new Playlist(json.getString("id"));
		p.setTitle(json.optString("title"));
		p.setDescription(json.optString("description"));
		p.setImageUrl(json.optString("imageUrl"));
		p.setLink(json.optString("link"));
		p.setPubDate(json.optString("pubDate"));
		p.setPath(json.optString("path"));
		p.setDetailActivity(json.optString("detailActivity", null));
		p.setCurrentIndex(json.optInt("currentIndex", -1));
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.getJSONObject(i);
			String uri = o.getString("uri");
			AudioItem item = new AudioItem(TrackType.of(o.optString("type"), uri), uri, o.optString("title"), o.optString("description"));
			item.setArtist(o.optString("artist"));
			item.setAlbum(o.optString("album"));
			item.setDate(o.optString("date"));
			item.setDuration(o.optInt("duration"));
			p.add(item);
		}
		return p;
	}
}
