/*
 * Both forms apply the same rule to resource entries: an entry whose type is not podcast becomes
 * one track, in array order, while a podcast entry gives nothing in the builder form and its
 * feed's episodes in the task form. The task form records its progress in a volatile state that
 * goes from PENDING to RUNNING and then to FINISHED or FAILED, or to CANCELLED through cancel().
 * cancel() also disconnects the feed connection kept in connection, so a read blocked on it can
 * fail instead of waiting for the timeout. After a cancel, expand() returns null.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Builds playlists in two forms. The builder form, new PlaylistExpander(Context), makes a list from
 * the podcast's resource arrays on the UI thread (podcast entries are left to the playlist
 * manager). The task form, new PlaylistExpander(id, title), runs on the playlist manager's worker
 * thread: build() fetches each podcast feed over HTTP and turns its RSS 2.0 items into episodes.
 */
public final class PlaylistExpander {
	/**
	 * Applied to connecting and separately to each wait for data, so a slow feed can take longer
	 * than this in total.
	 */
	private static final int TIMEOUT_MILLISECS = 15000;
	/**
	 * Elements in this namespace are renamed "itunes:" + local name, whatever prefix the feed
	 * binds to it.
	 */
	private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

	/**
	 * Non-null only in the builder form; build() uses it to choose between the two forms.
	 */
	private final Context context;
	private final String id;
	private final String title;
	private String path;
	private Context resourceContext;
	private int filesId;
	private int titlesId;
	private int descriptionsId;
	private int typesId;
	private PlaylistExpandMode expandMode;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private String detailActivity;

	private String description = "";
	private String imageUrl = "";
	private String link = "";
	private String pubDate = "";
	private String[] files;
	private String[] titles;
	private String[] descriptions;
	private String[] types;

	/**
	 * Volatile because cancel() writes it from another thread while expand() runs on the worker
	 * thread.
	 */
	private volatile TaskState state = TaskState.PENDING;
	/**
	 * The feed connection being read, or null between feeds; kept here so cancel() can reach it.
	 */
	private volatile HttpURLConnection connection;

	/** Builder form: a playlist from the resource arrays. */
	public PlaylistExpander(Context _context) {
		context = _context;
		id = null;
		title = "";
	}

	/** Task form: the expansion of a playlist with this id and title. */
	public PlaylistExpander(String _id, String _title) {
		context = null;
		id = _id;
		title = _title == null ? "" : _title;
	}

	/** Sets the id and the asset folder of the list. */
	public PlaylistExpander setPath(String _path) {
		path = _path;
		return this;
	}

	public PlaylistExpander setResources(Context c, int _filesId, int _titlesId, int _descriptionsId, int _typesId) {
		resourceContext = c;
		filesId = _filesId;
		titlesId = _titlesId;
		descriptionsId = _descriptionsId;
		typesId = _typesId;
		return this;
	}

	public PlaylistExpander setExpandMode(PlaylistExpandMode mode) {
		expandMode = mode;
		return this;
	}

	public PlaylistExpander setShuffleMode(ShuffleMode mode) {
		shuffleMode = mode;
		return this;
	}

	public PlaylistExpander setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		return this;
	}

	public PlaylistExpander setDetailActivity(String className) {
		detailActivity = className;
		return this;
	}

	public PlaylistExpander setDescription(String s) {
		description = s;
		return this;
	}

	public PlaylistExpander setImageUrl(String s) {
		imageUrl = s;
		return this;
	}

	public PlaylistExpander setLink(String s) {
		link = s;
		return this;
	}

	public PlaylistExpander setPubDate(String s) {
		pubDate = s;
		return this;
	}

	public PlaylistExpander addResourceTracks(String[] _files, String[] _titles, String[] _descriptions, String[] _types) {
		files = _files;
		titles = _titles;
		descriptions = _descriptions;
		types = _types;
		return this;
	}

	public void cancel() {
		// The state is set before disconnecting, so a loop that gets the disconnect's error also
		// sees the cancel.
		state = TaskState.CANCELLED;
		// Read once into a local, since readFeed may clear the field at the same moment.
		HttpURLConnection open = connection;
		if (open != null) {
			open.disconnect();
		}
	}

	public boolean isPending() {
		return state == TaskState.PENDING;
	}

	public boolean isRunning() {
		return state == TaskState.RUNNING;
	}

	public boolean isCancelled() {
		return state == TaskState.CANCELLED;
	}

	/**
	 * Builder form: the list from the resources (null if the arrays are missing). Task form: the
	 * expanded list, or null if cancelled or if a feed failed and nothing was added.
	 */
	public Playlist build() {
		return context != null ? buildFromResources() : expand();
	}

	private Playlist buildFromResources() {
		// The path becomes the id, so lists built for the same folder match each other; a null
		// path gives the id "".
		Playlist playlist = new Playlist(path);
		playlist.setPath(path);
		playlist.setDetailActivity(detailActivity);
		playlist.setShuffleMode(shuffleMode);
		playlist.setRepeatMode(repeatMode);
		// Without setResources the list comes back empty, but it still has its path and modes.
		if (resourceContext != null) {
			try {
				Resources resources = resourceContext.getResources();
				String[] resFiles = resources.getStringArray(filesId);
				String[] resTitles = resources.getStringArray(titlesId);
				String[] resDescriptions = resources.getStringArray(descriptionsId);
				String[] resTypes = resources.getStringArray(typesId);
				// The files array sets the count; shorter titles, descriptions or types arrays
				// give "" for the missing entries through entry().
				for (int i = 0; i < resFiles.length; i++) {
					AudioItem item = resourceItem(resFiles, resTitles, resDescriptions, resTypes, i);
					// Podcast entries need a network fetch, which only the task form does.
					if (item.getTrackType() != TrackType.PODCAST) {
						playlist.add(item);
					}
				}
			} catch (Resources.NotFoundException e) {
				// A missing array makes the whole result null rather than a partial list.
				return null;
			}
		}
		return playlist;
	}

	private static AudioItem resourceItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
		TrackType type = TrackType.of(entry(types, i), files[i]);
		return new AudioItem(type, files[i], entry(titles, i), entry(descriptions, i));
	}

	private static String entry(String[] array, int i) {
		return (array != null && i < array.length && array[i] != null) ? array[i] : "";
	}

	private Playlist expand() {
		// A task cancelled before it started returns without fetching anything.
		if (state == TaskState.CANCELLED) {
			return null;
		}
		state = TaskState.RUNNING;
		Playlist playlist = new Playlist(id);
		playlist.setTitle(title);
		// In the task form the id also serves as the asset folder.
		playlist.setPath(id);
		playlist.setDescription(description);
		playlist.setImageUrl(imageUrl);
		playlist.setLink(link);
		playlist.setPubDate(pubDate);
		boolean failed = false;
		int count = files == null ? 0 : files.length;
		for (int i = 0; i < count; i++) {
			// Checked before each entry, so a cancel between feeds stops any further fetches.
			if (isCancelled()) {
				return null;
			}
			AudioItem item = resourceItem(files, titles, descriptions, types, i);
			if (item.getTrackType() != TrackType.PODCAST) {
				playlist.add(item);
			} else if (item.getUri().length() > 0) {
				try {
					readFeed(item.getUri(), playlist);
				} catch (IOException e) {
					// A failed feed does not stop the others; tracks it yielded before the error
					// stay on the list.
					failed = true;
				} catch (XmlPullParserException e) {
					failed = true;
				}
			}
		}
		// A cancel that broke a feed's read first shows up as a failure; this check turns it into
		// null so a partly read list is dropped.
		if (isCancelled()) {
			return null;
		}
		// Null only when a feed failed and nothing was added: one local track plus one failed feed
		// still gives a one-track list, and no failures with no tracks gives an empty list.
		if (failed && playlist.size() == 0) {
			state = TaskState.FAILED;
			return null;
		}
		state = TaskState.FINISHED;
		return playlist;
	}

	private void readFeed(String address, Playlist playlist) throws IOException, XmlPullParserException {
		HttpURLConnection open = (HttpURLConnection) new URL(address).openConnection();
		open.setConnectTimeout(TIMEOUT_MILLISECS);
		open.setReadTimeout(TIMEOUT_MILLISECS);
		open.setInstanceFollowRedirects(true);
		// Stored before getResponseCode() connects, so cancel() can also break the connect and the
		// wait for the response.
		connection = open;
		try {
			if (open.getResponseCode() != HttpURLConnection.HTTP_OK) {
				// A non-200 answer counts as a failed feed in expand().
				throw new IOException("HTTP " + open.getResponseCode() + " " + address);
			}
			InputStream in = open.getInputStream();
			try {
				XmlPullParser parser = Xml.newPullParser();
				// With a null encoding the parser takes the encoding from the document itself.
				parser.setInput(in, null);
				parseFeed(parser, playlist);
			} finally {
				in.close();
			}
		} finally {
			// Cleared before disconnecting, so a later cancel() does not disconnect a finished
			// connection.
			connection = null;
			open.disconnect();
		}
	}

	/**
	 * Reads an RSS 2.0 document. The channel's header fields fill those of the list that are
	 * empty; each item with an enclosure becomes a REMOTE track, in feed order.
	 */
	private void parseFeed(XmlPullParser parser, Playlist playlist) throws IOException, XmlPullParserException {
		String channelTitle = "";
		String channelAuthor = "";
		boolean inImage = false;
		// Non-null while inside an item; every start tag there goes to the episode, so the channel
		// branches below only see tags outside items.
		Episode episode = null;
		int event = parser.next();
		while (event != XmlPullParser.END_DOCUMENT) {
			if (isCancelled()) {
				return;
			}
			String name = qualifiedName(parser);
			if (event == XmlPullParser.START_TAG) {
				if ("item".equals(name)) {
					episode = new Episode();
				} else if (episode != null) {
					episode.read(parser, name);
				} else if ("image".equals(name)) {
					// Inside the channel's image, the title, description and link describe the
					// image and are skipped; only its url is taken.
					inImage = true;
				} else if ("url".equals(name) && inImage) {
					String url = parser.nextText().trim();
					// Header fields are filled only when empty, so values given to the builder
					// win, and with several feeds the first feed to supply a field sets it.
					if (playlist.getImageUrl().length() == 0) {
						playlist.setImageUrl(url);
					}
				} else if ("itunes:image".equals(name)) {
					String href = parser.getAttributeValue(null, "href");
					if (playlist.getImageUrl().length() == 0) {
						playlist.setImageUrl(href == null ? "" : href.trim());
					}
				} else if ("title".equals(name) && !inImage) {
					// Kept even when the list already has a title, because it becomes the album of
					// each item that ends after this tag.
					channelTitle = parser.nextText().trim();
					if (playlist.getTitle().length() == 0) {
						playlist.setTitle(channelTitle);
					}
				} else if ("description".equals(name) && !inImage) {
					String text = parser.nextText().trim();
					if (playlist.getDescription().length() == 0) {
						playlist.setDescription(text);
					}
				} else if ("link".equals(name) && !inImage) {
					String text = parser.nextText().trim();
					if (playlist.getLink().length() == 0) {
						playlist.setLink(text);
					}
				} else if ("pubDate".equals(name) || "lastBuildDate".equals(name)) {
					String text = parser.nextText().trim();
					if (playlist.getPubDate().length() == 0) {
						playlist.setPubDate(text);
					}
				} else if ("itunes:author".equals(name)) {
					// Only items ending after this tag get it as their fallback artist.
					channelAuthor = parser.nextText().trim();
				}
			} else if (event == XmlPullParser.END_TAG) {
				if ("image".equals(name)) {
					inImage = false;
				} else if ("item".equals(name) && episode != null) {
					// An item without an enclosure url is dropped.
					if (episode.url != null && episode.url.length() > 0) {
						playlist.add(episode.toAudioItem(channelAuthor, channelTitle));
					}
					episode = null;
				}
			}
			// After nextText() the parser is on that element's end tag, which this call skips;
			// only image and item end tags matter, and neither is read with nextText().
			event = parser.next();
		}
	}

	/** The element's name, "itunes:" + name for the iTunes namespace. */
	private static String qualifiedName(XmlPullParser parser) {
		String namespace = parser.getNamespace();
		if (namespace == null || namespace.length() == 0) {
			return parser.getName();
		}
		// Other namespaces get their full URI as prefix, so for example a Dublin Core title never
		// matches the plain "title" checks.
		return ITUNES_NAMESPACE.equals(namespace) ? "itunes:" + parser.getName() : namespace + ":" + parser.getName();
	}

	/** "h:mm:ss", "m:ss" or "s" in seconds; 0 when unknown. */
	static int parseDuration(String s) {
		if (s == null) {
			return 0;
		}
		int seconds = 0;
		try {
			// Each colon part multiplies the running total by 60 before adding: "1:02:03" gives
			// (1*60+2)*60+3 = 3723, "75" gives 75, and "" or "1:x" give 0.
			for (String part : s.trim().split(":")) {
				seconds = seconds * 60 + Integer.parseInt(part.trim());
			}
		} catch (NumberFormatException e) {
			return 0;
		}
		return seconds;
	}

	/** The fields of one feed item while it is read. */
	private static final class Episode {
		String url;
		long length;
		String title = "";
		String description = "";
		String summary = "";
		String date = "";
		String author = "";
		int duration;

		void read(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
			if ("enclosure".equals(name)) {
				// A missing url attribute leaves url null and the item is dropped; with several
				// enclosures the last one wins.
				url = parser.getAttributeValue(null, "url");
				try {
					// A missing length makes trim() throw and a non-number makes parseLong throw;
					// both are caught and give 0.
					length = Long.parseLong(parser.getAttributeValue(null, "length").trim());
				} catch (RuntimeException e) {
					length = 0;
				}
			} else if ("title".equals(name)) {
				title = parser.nextText().trim();
			} else if ("description".equals(name)) {
				description = parser.nextText().trim();
			} else if ("itunes:summary".equals(name)) {
				summary = parser.nextText().trim();
			} else if ("pubDate".equals(name)) {
				date = parser.nextText().trim();
			} else if ("itunes:author".equals(name)) {
				author = parser.nextText().trim();
			} else if ("itunes:duration".equals(name)) {
				duration = parseDuration(parser.nextText());
			}
		}

		AudioItem toAudioItem(String channelAuthor, String channelTitle) {
			// An empty description falls back to itunes:summary.
			AudioItem item = new AudioItem(TrackType.REMOTE, url.trim(), title, description.length() > 0 ? description : summary);
			// The item's own author wins over the channel's.
			item.setArtist(author.length() > 0 ? author : channelAuthor);
			item.setAlbum(channelTitle);
			item.setDate(date);
			item.setDuration(duration);
			item.setSize(length);
			return item;
		}
	}
}
