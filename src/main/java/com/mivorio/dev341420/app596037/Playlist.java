package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one podcast with the feed header, the current index and the repeat, shuffle and
 * player state. Built only by PlaylistExpander and PlaylistStore; getId() names its source and
 * stays the same across reload and expansion.
 */
public final class Playlist {
	private static final Random random = new Random();

	private final String id;
	private String title = "";
	private String description = "";
	private String imageUrl = "";
	private String link = "";
	private String pubDate = "";
	private String path = "";
	private String detailActivity;
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;
	RepeatMode repeatMode = RepeatMode.OFF;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private PlayerState playerState = PlayerState.Stopped;

	Playlist(String _id) {
		id = _id == null ? "" : _id;
	}

	/**
	 * True if the two string-arrays hold a non-empty entry of type podcast, which only the
	 * playlist manager's expansion can turn into tracks.
	 */
	public static boolean isExpandable(Context c, int typesArrayId, int filesArrayId) {
		try {
			Resources resources = c.getResources();
			String[] types = resources.getStringArray(typesArrayId);
			String[] files = resources.getStringArray(filesArrayId);
			for (int i = 0; i < types.length && i < files.length; i++) {
				if (TrackType.fromString(types[i]) == TrackType.PODCAST && files[i] != null && files[i].length() > 0) {
					return true;
				}
			}
		} catch (Resources.NotFoundException e) {
			// no arrays, nothing to expand
		}
		return false;
	}

	/** Hook the screens call before comparing two lists; nothing to do. */
	public static void prepare() {
	}

	public int size() {
		return items.size();
	}

	/** Item i, or null if i is out of range. */
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i) {
		return i >= 0 && i < items.size();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int i) {
		currentIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int i) {
		return i == currentIndex;
	}

	public int indexOf(AudioItem it) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(it)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).getUri())) {
					return i;
				}
			}
		}
		return -1;
	}

	public String getItemUri(int i) {
		AudioItem item = getItem(i);
		return item == null ? null : item.getUri();
	}

	/** Whether the item with this address is on the list (false for null or ""). */
	public boolean containsUrl(String uri) {
		return uri != null && uri.length() > 0 && indexOfUri(uri) != -1;
	}

	/** The same source: a reloaded or expanded copy of this list. */
	public boolean matches(Playlist p) {
		return p != null && id.equals(p.id);
	}

	/**
	 * Moves to the next track. Shuffled: a random other track. Otherwise the next one; past the
	 * end a MANUAL step wraps to the first, an AUTO step follows the repeat mode (ALL_TRACKS wraps,
	 * OFF stops there). An AUTO step under ONE_TRACK stays on the current track. Returns whether a
	 * track is selected.
	 */
	public boolean advance(AdvanceMode m) {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		if (m == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
			int next = random.nextInt(isValidIndex(currentIndex) ? count - 1 : count);
			currentIndex = (currentIndex >= 0 && next >= currentIndex) ? next + 1 : next;
			return true;
		}
		int next = currentIndex + 1;
		if (next >= count) {
			if (m == AdvanceMode.AUTO && repeatMode == RepeatMode.OFF) {
				return false;
			}
			next = 0;
		}
		currentIndex = next;
		return true;
	}

	/** Moves to the previous track, from the first to the last. False if the list is empty. */
	public boolean previous() {
		int count = items.size();
		if (count == 0) {
			return false;
		}
		currentIndex = currentIndex <= 0 ? count - 1 : currentIndex - 1;
		return true;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public void setPlayerState(PlayerState state) {
		playerState = state;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
	}

	public ShuffleMode getShuffleMode() {
		return shuffleMode;
	}

	public void setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getLink() {
		return link;
	}

	public String getPubDate() {
		return pubDate;
	}

	/** The asset folder the list was built for, e.g. "Podcast21086/podcast_playlist_596037_341420_21086". */
	public String getFolder() {
		return path;
	}

	/** The Episode class name given to the builder, or null. */
	public String getOwnerClassName() {
		return detailActivity;
	}

	/** First segment of the id ("Podcast21086"). */
	public String getSourceName() {
		int slash = id.indexOf('/');
		return slash < 0 ? id : id.substring(0, slash);
	}

	void add(AudioItem item) {
		items.add(item);
	}

	void setTitle(String s) {
		title = s == null ? "" : s;
	}

	void setDescription(String s) {
		description = s == null ? "" : s;
	}

	void setImageUrl(String s) {
		imageUrl = s == null ? "" : s;
	}

	void setLink(String s) {
		link = s == null ? "" : s;
	}

	void setPubDate(String s) {
		pubDate = s == null ? "" : s;
	}

	void setPath(String s) {
		path = s == null ? "" : s;
	}

	void setDetailActivity(String className) {
		detailActivity = className;
	}
}
