package com.mivorio.dev341420.app596037;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode of a feed, a remote file, a live stream, an asset or a file
 * on the device. Built by PlaylistExpander and PlaylistStore; handed to the services as a
 * Parcelable extra.
 */
public final class AudioItem implements Parcelable {
	private static final AudioItem EMPTY = new AudioItem(TrackType.REMOTE, "", "", "");

	private final TrackType type;
	private final String uri;
	private final String title;
	private final String description;
	private String artist = "";
	private String album = "";
	private String date = "";
	private int duration;
	private long size;

	AudioItem(TrackType _type, String _uri, String _title, String _description) {
		type = _type;
		uri = _uri == null ? "" : _uri;
		title = _title == null ? "" : _title;
		description = _description == null ? "" : _description;
	}

	private AudioItem(Parcel in) {
		type = TrackType.valueOf(in.readString());
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		date = in.readString();
		duration = in.readInt();
		size = in.readLong();
	}

	/** A shared item that matches nothing real. */
	public static AudioItem empty() {
		return EMPTY;
	}

	/** Both null, or a is the same item as b. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == null && b == null) {
			return true;
		}
		return a != null && a.isSameAs(b);
	}

	public String getUri() {
		return uri;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	/** The raw pubDate string ("" if none); DateParser reads it. */
	public String getDate() {
		return date;
	}

	/** Seconds, 0 when unknown. */
	public int getDuration() {
		return duration;
	}

	public TrackType getTrackType() {
		return type;
	}

	public boolean isStreamOnly() {
		return type == TrackType.STREAM;
	}

	public boolean isRemote() {
		return type == TrackType.REMOTE || type == TrackType.STREAM;
	}

	public boolean isLocal() {
		return type == TrackType.LOCAL;
	}

	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	public boolean isSameAs(AudioItem o) {
		return o != null && uri.equals(o.uri);
	}

	void setArtist(String _artist) {
		artist = _artist == null ? "" : _artist;
	}

	void setAlbum(String _album) {
		album = _album == null ? "" : _album;
	}

	void setDate(String _date) {
		date = _date == null ? "" : _date;
	}

	void setDuration(int _duration) {
		duration = _duration;
	}

	void setSize(long _size) {
		size = _size;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(date);
		out.writeInt(duration);
		out.writeLong(size);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
