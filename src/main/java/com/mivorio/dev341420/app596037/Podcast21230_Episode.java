/*
 * Shows one episode of the podcast's current playlist and controls its playback and download.
 * onStart looks up the playlist and loads the shown track, then binds the audio and cache services
 * and registers three broadcast receivers. onStop saves the cache file and undoes all of this.
 * Both services arrive asynchronously, so audioService and audioCache may be null at any moment;
 * every method checks them and falls back to intents sent to the services. currentTrack is the
 * shared index of the shown track: loadTrack sets it, and the receivers, menus and listeners
 * compare player indexes and URIs against it before touching the screen.
 */
package com.mivorio.dev341420.app596037;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.Date;

public class Podcast21230_Episode extends SherlockActivity {
	static private ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Index used with MenuHelper for the action bar title. It stays -1 until onCreate looks it up,
	 * and a negative value means the app name is used instead.
	 */
	int titleIndex = -1;
	private ImageView backgroundImage;
	private TextView statusView;
	private boolean shareEnabled = false;
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView totalTimeView;
	Playlist playlist;
	/**
	 * Index of the shown track in playlist, or -1 when none is shown. Only loadTrack changes it,
	 * and only when the playlist has an item at the new index. onSaveInstanceState keeps it under
	 * "Track".
	 */
	int currentTrack = -1;
	/**
	 * Mode used by the play button. onStart replaces this default with the mode from the
	 * preferences on every start.
	 */
	PlayMode playMode = PlayMode.STREAM;
	/**
	 * Created with the activity on the main thread. The cache receiver posts its delayed status
	 * reset here.
	 */
	final Handler handler = new Handler();

	/**
	 * Looks the bar up lazily. onStop clears the field, so the first call after a restart finds
	 * the bar again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Example: a DOWNLOADED track stays DOWNLOADED, while NONE, or no bound cache at all, gives
	 * defaultStatus, such as PLAYING or STOPPED.
	 */
	final CacheState getStatusOrDefault(String file, CacheState defaultStatus) {
		CacheState status = (audioCache != null) ? audioCache.getStatus(file) : CacheState.NONE;
		return (status != CacheState.NONE) ? status : defaultStatus;
	}

	private ProgressTicker progressTicker = new ProgressTicker(new TickerRunnable(this));
	/**
	 * Gates the download entries of both menus; it is true here.
	 */
	private static boolean downloadEnabled = true;
	AudioService audioService;
	/**
	 * serviceBound becomes true when the connection delivers the service. serviceBinding marks a
	 * bindService call still pending, so onStart does not bind twice and onStop knows it must
	 * unbind. cacheBound and cacheBinding play the same roles for the cache service.
	 */
	boolean serviceBound;
	private boolean serviceBinding;
	AudioCacheService audioCache;
	boolean cacheBound;
	private boolean cacheBinding;
	private Podcast21230_Episode$AudioServiceReceiver serviceReceiver;
	private Podcast21230_Episode$FileDownloaderReceiver downloaderReceiver;
	private Podcast21230_Episode$AudioCacheServiceReceiver cacheReceiver;
	/**
	 * These items are found in onCreateOptionsMenu. They stay null until the menu exists, so the
	 * visibility updates skip them until then.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Fills every view of the screen from the item at trackIndex, then brings status, saved
	 * position, seek bar range, menus and buttons up to date. An index with no item, or no
	 * playlist, changes nothing and leaves currentTrack as it was.
	 */
	private void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				currentTrack = trackIndex;
				String trackTitle = track.getTitle();
				String description = track.getDescription();
				String trackDate;
				// A date that DateParser can read is shown relative to now, abbreviated, with
				// minute resolution. An unreadable date is shown as stored. A missing or empty
				// date hides the date line.
				if ((track.getDate() != null) && (track.getDate().length() > 0)) {
					Date parsedDate = DateParser.parse(track.getDate());
					Date timeAndDate = new Date();

					if (parsedDate != null) {
						trackDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), timeAndDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						trackDate = track.getDate();
					}
				} else {
					trackDate = "";
				}

				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackTitle);
				}

				TextView trackText = (TextView)findViewById(R.id.track_text);
				if ((currentTrack != -1) && (playlist != null)) {
					// The position is shown 1-based: index 0 in a list of 12 fills the string with
					// 1 and 12.
					String positionText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
					if (trackText != null) {
						trackText.setText(positionText);
						trackText.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackText != null) {
						trackText.setVisibility(View.GONE);
					}
				}

				TextView dateText = (TextView)findViewById(R.id.date_text);
				if ((trackDate != null) && (trackDate.length() > 0)) {
					if (dateText != null) {
						dateText.setText(trackDate);
						dateText.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateText != null) {
						dateText.setVisibility(View.GONE);
					}
				}

				TextView descriptionView = (TextView)findViewById(R.id.description_text);
				if (descriptionView != null) {
					if (description != null) {
						descriptionView.setText(description);
					} else {
						descriptionView.setText(getString(R.string.no_description));
					}
				}

				String artist = track.getArtist();

				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				// artist must not be null here. An empty artist hides the heading, the divider
				// line and the text together.
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The cache's status and saved position are applied first. If the player is on
				// this track, the block below overwrites them with its live state.
				showFileStatus(track.getUri());
				showFileProgress(track.getUri());
				// The item's duration is in seconds, while the bar works in milliseconds: 90 s
				// gives a maximum of 90000. A duration of 0 leaves the range and the total time
				// unchanged.
				if (track.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(track.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(track.getDuration() * 1000);
					}
				}
				updateGotoItem();
				updateMenuItems();

				// Same handling as applyPlayerState, applied only when the service plays this
				// playlist at the shown index.
				if ((audioService != null) && (isCurrentPlaying())) {
					boolean playing = audioService.isPlaying();
					updatePlayPauseButtons(playing);

					PlayerState state = audioService.getState();
					if (state == PlayerState.Playing) {
						updateSeekBar();
						startTicker();
						showCacheState(getStatusOrDefault(getCurrentFile(), CacheState.PLAYING));
					} else if (state == PlayerState.Paused) {
						pauseTicker();
						showCacheState(CacheState.PAUSED);
					} else if (state == PlayerState.Stopped) {
						resetProgress();
						startTicker();
						showCacheState(getStatusOrDefault(getCurrentFile(), CacheState.STOPPED));
					} else if (state == PlayerState.Preparing) {
						startTicker();

						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(currentTrack);
							if ((currentItem != null) && (currentItem.isRemote())) {
								// Buffering is shown only for a remote item with no cached copy.
								if ((audioCache == null) || (!audioCache.isCached(currentItem.getUri()))) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String pageTitle = "Podcast (" + MenuHelper.getTitle(this, titleIndex) + ")";
			}
		}
	}

	Runnable progressRunnable = new ProgressRunnable(this);
	boolean blinkVisible;

	/**
	 * Does nothing until the cache is bound. The cache connection calls it again once binding
	 * completes.
	 */
	final void showFileStatus(String file) {
		if (audioCache != null) {
			CacheState status = audioCache.getStatus(file);
			showCacheState(status);
		}
	}

	final void showFileProgress(String file) {
		if (audioCache != null) {
			int cachePos = audioCache.getProgress(file);
			// A saved position of 0 leaves the bar and the time where they are.
			if ((cachePos > 0) && (getSeekBar() != null)) {
				seekBar.setProgress(cachePos);
				setCurrentTime(TimeFormatter.formatMillis(cachePos));
			}
		}
	}

	/**
	 * These connections and listeners are created once per activity and reused for every bind and
	 * every button state.
	 */
	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheConnection(this);
	private PauseClickListener pauseClickListener = new PauseClickListener(this, (byte) 0);
	private PlayClickListener playClickListener = new PlayClickListener(this, (byte) 0);

	/**
	 * Returns the seek bar position, or 0 if there is no seek bar
	 */
	private int getPlaybackPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Conditionally start audio playback (downloading, streaming, or using the file as cached, as appropriate)
	 */
	private void startPlayback(PlayMode playMode) {
		// Needs a playlist and a valid shown index. Before any PLAY intent is sent, the service is
		// given this playlist, player type 2 and autoplay.
		if ((playlist != null) && (playlist.isValidIndex(currentTrack))) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(currentTrack);
			if (item != null) {
				// Local, asset and stream-only items are played at once. Each PLAY intent carries
				// the shown index and the bar position as SEEK_TO.
				if ((item.isLocal()) || (item.isAsset()) || (item.isStreamOnly())) {
					/* start playback directly */
					Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
					playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);

					// The bar position is sent as SEEK_TO and also stored in the cache when it is
					// bound, so playback resumes where the bar shows.
					int currentPosition = getPlaybackPosition();
					playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", currentPosition);
					if (audioCache != null) {
						audioCache.setProgress(item.getUri(), currentPosition);
					}
					showCacheState(CacheState.PLAYING);
					startPlayerService(playIntent);
				} else if (!item.isStreamOnly() && item.isRemote()) {
					/* start playback of cached or streaming remote file */
					if (audioCache != null) {
						// A cached remote file is played from the cache. If the service is already
						// streaming this same file, the status says STREAMING rather than PLAYING.
						if (audioCache.isCached(item.getUri())) {
							/* start playback of downloaded file */
							Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);

							int currentPosition = getPlaybackPosition();
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", currentPosition);
							audioCache.setProgress(item.getUri(), currentPosition);
							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().getUri())) && (audioService.isStreaming())) {
								showCacheState(CacheState.STREAMING);
							} else {
								showCacheState(CacheState.PLAYING);
							}
							startPlayerService(playIntent);
						} else if (playMode == PlayMode.STREAM) {
							/* start streaming */
							Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							// An uncached file in stream mode is streamed. The status says PLAYING
							// only when the service is already playing a local copy of this file.
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
							int currentPosition = getPlaybackPosition();
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", currentPosition);
							audioCache.setProgress(item.getUri(), currentPosition);
							if ((audioService != null) && (isCurrentFile(audioService.getCurrentItem().getUri())) && (audioService.isPlayingLocalFile())) {
								showCacheState(CacheState.PLAYING);
							} else {
								showCacheState(CacheState.STREAMING);
							}
							startPlayerService(playIntent);
						} else if (isDownloadable(item.getUri())) {
							// Otherwise the file is downloaded, but only if its status is none of
							// queued, downloading, downloaded or playing. The call uses the same
							// arguments as the download-and-play menu entry. A remote item that
							// fits no branch does nothing.
							String fileName = item.getUri();

							if ((fileName != null) && (fileName.length() > 0)) {
								/* start downloading and playing file */
								if (StorageChecker.isExternalStorageAvailable()) {
									// The bar position is saved before the download starts, as in
									// the playback branches above.
									audioCache.setProgress(item.getUri(), getPlaybackPosition());

									if (!audioCache.startDownload(fileName, false, true)) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						// Without the cache, a remote item's state cannot be checked, so only a
						// message is shown.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * startService keeps the service running independently of the binding. The service is bound
	 * only when not yet bound; otherwise its state is read into the seek bar at once.
	 */
	private void startPlayerService(Intent playIntent) {
		startService(playIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * The static helpers below let the receivers, connections and listeners reach this activity's
	 * private members.
	 */
	static void showTrack(Podcast21230_Episode episode, int trackIndex) {
		episode.loadTrack(trackIndex);
	}

	/**
	 * Example: progress 500 with max 1000 shows the bar, while 1000 of 1000 hides it. The bar is
	 * looked up on first use.
	 */
	static void updateDownloadProgress(Podcast21230_Episode episode, int progress, int max) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
		}
	}

	static void launchPlayer(Podcast21230_Episode episode, Intent playIntent) {
		episode.startPlayerService(playIntent);
	}

	/**
	 * Each state has its own handling. Playing refreshes the bar and shows the cache status, with
	 * PLAYING as fallback. Paused shows PAUSED. Stopped zeroes the bar and falls back to STOPPED,
	 * which showCacheState renders as blank text. Preparing shows buffering for an uncached remote
	 * item.
	 */
	static void applyPlayerState(Podcast21230_Episode episode, PlayerState state) {
		episode.updatePlayPauseButtons(state == PlayerState.Playing);
		if (state == PlayerState.Playing) {
			episode.updateSeekBar();
			episode.startTicker();
			episode.showCacheState(episode.getStatusOrDefault(episode.getCurrentFile(), CacheState.PLAYING));
		} else if (state == PlayerState.Paused) {
			episode.pauseTicker();
			episode.showCacheState(CacheState.PAUSED);
		} else if (state == PlayerState.Stopped) {
			episode.resetProgress();
			episode.startTicker();
			episode.showCacheState(episode.getStatusOrDefault(episode.getCurrentFile(), CacheState.STOPPED));
		} else if (state == PlayerState.Preparing) {
			episode.startTicker();

			if (episode.playlist != null) {
				AudioItem currentItem = episode.playlist.getItem(episode.currentTrack);
				if ((currentItem != null) && (currentItem.isRemote())) {
					if ((episode.audioCache == null) || (!episode.audioCache.isCached(currentItem.getUri()))) {
						episode.setStatusText(episode.getString(R.string.buffering));
					}
				}
			}
		}
	}

	static void displayCacheState(Podcast21230_Episode episode, CacheState status) {
		episode.showCacheState(status);
	}

	static void playWithMode(Podcast21230_Episode episode, PlayMode playMode) {
		episode.startPlayback(playMode);
	}

	/**
	 * -1 stands for no known position. Without the audio service, only the status is stored. With
	 * it, status and current position go to the cache in one call. Nothing is stored without a
	 * file, cache and playlist.
	 */
	static void storeCacheStatus(Podcast21230_Episode episode, String file, CacheState status) {
		if ((file != null) && (episode.audioCache != null) && (episode.playlist != null)) {
			int currentPosition = -1;

			if (episode.audioService != null) {
				currentPosition = episode.audioService.getPosition();
			}

			if (currentPosition != -1) {
				episode.audioCache.setProgressAndStatus(file, currentPosition, status);
			} else {
				episode.audioCache.setStatus(file, status);
			}
		}
	}

	static void hideDownloadProgress(Podcast21230_Episode episode) {
		if (episode.downloadProgress == null) {
			episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
		}
		if (episode.downloadProgress != null) {
			episode.downloadProgress.setVisibility(View.GONE);
		}
	}

	static void showPlayButton(Podcast21230_Episode episode) {
		episode.updatePlayPauseButtons(false);
	}

	/**
	 * Example: with the service on index 3 of this playlist and the screen showing 5, the item
	 * becomes visible. The menu is rebuilt only when visibility actually changes.
	 */
	final void updateGotoItem() {
		if (gotoTrackItem != null) {
			boolean alreadyVisible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = ((audioService != null) && (currentTrack != -1) && isCurrentTrackPlaying() && ((playlist != null) && (playlist.getCurrentIndex() != currentTrack)));
			if (alreadyVisible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Skips ids already in the menu, so each entry appears once even when several branches add it.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int labelId) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, labelId);
		}
	}

	/**
	 * getCurrentFile yields an empty name when there is no shown item, and empty names are
	 * rejected first, so nothing matches then.
	 */
	final boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentFile()));
	}

	/**
	 * False without the cache. Otherwise true for every status except queued, downloading,
	 * downloaded and playing.
	 */
	private boolean isDownloadable(String filename) {
		boolean ret = false;

		if (audioCache != null) {
			CacheState status = audioCache.getStatus(filename);
			ret = ((status != CacheState.QUEUED) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING));
		}

		return ret;
	}

	/**
	 * True only for queued or downloading, and false without the cache.
	 */
	private boolean isDownloading(String filename) {
		boolean ret = false;

		if (audioCache != null) {
			CacheState status = audioCache.getStatus(filename);
			ret = ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING));
		}

		return ret;
	}

	/**
	 * True when the service holds this playlist at any index. isCurrentPlaying below also requires
	 * the service's index to be the shown track.
	 */
	private boolean isCurrentTrackPlaying() {
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())));
	}

	private boolean isCurrentPlaying() {
		return ((audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist())) && (audioService.getTrackIndex() == currentTrack));
	}

	final void setStatusText(String status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(status);
		}
	}

	/**
	 * STOPPED and READY clear the line; every other state shows its label.
	 */
	private void showCacheState(CacheState status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		if (statusView != null) {
			if ((status == CacheState.STOPPED) || (status == CacheState.READY)) {
				statusView.setText("");
			} else {
				statusView.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * Acts only when the service plays the shown track. The cache records PAUSED before the PAUSE
	 * intent goes out.
	 */
	final void pausePlayback() {
		if ((audioService != null) && (playlist != null) && ((playlist.matches(audioService.getPlaylist()) && (audioService.getTrackIndex() == currentTrack)))) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentFile(), CacheState.PAUSED);
			}

			Intent pauseIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Exactly one of the two buttons is visible, and a click on the container does what the
	 * visible button does.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Sets the visibility of the download, cancel and delete items from the cache and asks for a
	 * menu rebuild only when one of them changed. Download needs a remote, uncached item that
	 * isDownloadable accepts. Cancel needs the status DOWNLOADING. Delete needs the file to be
	 * cached. Without a cache or a playlist, all three are hidden.
	 */
	final void updateMenuItems() {
		boolean needsUpdate = false;

		if ((audioCache != null) && (playlist != null)) {
			final String file = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = (item != null && item.isRemote()) && !audioCache.isCached(file);

			if (downloadItem != null) {
				boolean alreadyVisible = downloadItem.isVisible();
				boolean shouldBeVisible = ((downloadable) && isDownloadable(file));
				if (alreadyVisible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					needsUpdate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean alreadyVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = ((downloadable) && ((audioCache != null) && audioCache.getStatus(file) == CacheState.DOWNLOADING));
				if (alreadyVisible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					needsUpdate = true;
				}
			}
			if (deleteItem != null) {
				boolean alreadyVisible = deleteItem.isVisible();
				boolean shouldBeVisible = (audioCache.isCached(getCurrentFile()));
				if (alreadyVisible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					needsUpdate = true;
				}
			}
		} else {
			if ((downloadItem != null) && (downloadItem.isVisible())) {
				downloadItem.setVisible(false);
				needsUpdate = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
				cancelDownloadItem.setVisible(false);
				needsUpdate = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible())) {
				deleteItem.setVisible(false);
				needsUpdate = true;
			}
		}

		if (needsUpdate) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Looks the bar up anew on each call, and does nothing until the audio service is bound. With
	 * the service prepared on the shown track, the bar takes the player's duration and position,
	 * and the next ProgressRunnable tick is posted 1 s later while playing. Otherwise the bar
	 * shows the cache's saved position.
	 */
	final void updateSeekBar() {
		if ((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
			if (audioService != null) {
				boolean found = false;

				if ((playlist != null) && (playlist.matches(audioService.getPlaylist())) && (audioService.getTrackIndex() == currentTrack)) {
					found = true;
				}

				if (audioService.isPrepared() && found) {
					seekBar.setMax(audioService.getDuration());
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int totalDuration = audioService.getDuration();
					if (totalDuration > 0) {
						setTotalTime(TimeFormatter.formatMillis(totalDuration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					// Fallback: the cache's saved position for the shown item, or 0 when there is
					// none.
					AudioItem item = null;
					if (playlist != null) {
						item = playlist.getItem(currentTrack);
					}
					if ((audioCache != null) && (item != null)) {
						int cachePos = audioCache.getProgress(item.getUri());

						if (cachePos > 0) {
							seekBar.setProgress(cachePos);

							setCurrentTime(TimeFormatter.formatMillis(cachePos));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					} else {
						seekBar.setProgress(0);
					}
				}

				// A new listener is attached on every call. The play/pause buttons then follow the
				// player only when it plays the shown track.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));

				boolean playing = (audioService.isPlaying()) && (found);
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * Zeroes the bar and the time text, for example when a stop arrives or another item is
	 * playing.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	final void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	final void pauseTicker() {
		if (progressTicker != null) {
			progressTicker.start();
		}
	}

	final void startTicker() {
		if ((progressTicker != null) && (currentTimeView != null)) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns the URI of the shown item, or an empty string when there is no playlist or no item
	 * at currentTrack.
	 */
	final String getCurrentFile() {
		AudioItem item = (playlist != null) ? playlist.getItem(currentTrack) : null;
		return (item != null) ? item.getUri() : "";
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);

		finish();
	}

	/**
	 * Ids 11 to 19 are the ones onCreateContextMenu adds. Download and delete use the bound cache
	 * when there is one, or else send an intent that starts the cache service with the same URI.
	 * Cancel needs the bound cache.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		switch (item.getItemId()) {
			// The last argument of startDownload matches the AUTOPLAY extra of the fallback
			// intent: true here, false for a plain download.
			case 11: /* download and play */
				if (audioCache != null) {
					audioCache.startDownload(getCurrentFile(), false, true);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);

					startService(downloadIntent);
				}
				return true;
			case 12: /* download */
				if (audioCache != null) {
					audioCache.startDownload(getCurrentFile(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}
				return true;
			case 13: /* cancel download */
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;
			case 14: /* stream */
				startPlayback(PlayMode.STREAM);
				return true;
			case 15: /* play */
				startPlayback(playMode);
				return true;
			case 16: /* pause */
				if (isCurrentPlaying()) {
					pausePlayback();
				}
				return true;
			case 17: /* stop */
				if (isCurrentTrackPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case 18: /* rewind */
				// Seeks the player to 0 and clears the saved position of the playlist's current
				// item. The bar is reset only when the shown track is the one playing.
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
					if ((audioCache != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.setProgress(currentItem.getUri(), 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentPlaying())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case 19: /* delete */
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentFile());

					startService(deleteIntent);
				}
				return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast21230);

		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null) {
			try {
				// parseColor throws IllegalArgumentException on a malformed string; the text then
				// keeps its default color.
				statusText.setTextColor(Color.parseColor("#000000"));
			} catch (IllegalArgumentException ex) {
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);

			// A long press on play, pause or their container opens the menu that
			// onCreateContextMenu builds.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);

			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (titleIndex == -1) {
			titleIndex = MenuHelper.getThemeId(this, "com.mivorio.dev341420.app596037.Podcast21230");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper.setupActionBar(actionBar, true, themeHelper.lookup(this, "gallery"));

			if (titleIndex >= 0) {
				MenuHelper.setActionBarTitle(actionBar, MenuHelper.getTitle(this, titleIndex));
			} else {
				MenuHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.podcast21230_background_image);
		}

		View imageFrosting = findViewById(R.id.background_frosting);
		if (imageFrosting != null) {
			// ARGB: alpha 127 of 255, and 51 in each of red, green and blue, gives 0x7F333333, a
			// half-transparent dark grey over the background image.
			int alpha = (127 << 24);
			int frostingColor = alpha | (51 << 16) | (51 << 8) | 51;
			imageFrosting.setBackgroundColor(frostingColor);
		}

		// Restores the index saved under "Track". The track is loaded here only if a playlist is
		// already set; otherwise onStart loads it.
		if (savedInstanceState != null) {
			currentTrack = savedInstanceState.getInt("Track");

			if (playlist != null) {
				if (currentTrack != -1) {
					loadTrack(currentTrack);
				}
			}
		}

		// With no restored index, the TRACK_INDEX extra of the starting intent picks the track.
		if (playlist != null) {
			if (currentTrack == -1) {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast21230_PlaylistManager.getCurrentPlaylist();
					loadTrack(trackIndex);
				}
			}
		}

		ActivityTracker.activityCreated(this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds the entries from the current state each time the menu opens, and adds nothing until
	 * both the cache and the playlist are there. For a remote, uncached item it offers download
	 * entries, cancel while queued or downloading, stream unless the status is streaming,
	 * downloading, downloaded, playing or paused, and pause and stop for the playing track. Other
	 * items get play, pause and stop. Rewind appears when the bar is past 0, and delete when the
	 * file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if ((audioCache != null) && (playlist != null)) {
				AudioItem item = playlist.getItem(currentTrack);
				if ((item != null && item.isRemote()) && !audioCache.isCached(getCurrentFile())) {
					if (downloadEnabled && (isDownloadable(getCurrentFile()))) {
						addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentFile())) {
						addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}

					String file = getCurrentFile();
					CacheState status = (audioCache != null) ? audioCache.getStatus(file) : null;
					boolean streamable = (audioCache != null) && ((status != CacheState.STREAMING) && (status != CacheState.DOWNLOADING) && (status != CacheState.DOWNLOADED) && (status != CacheState.PLAYING) && (status != CacheState.PAUSED));

					if (streamable) {
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}

					if (isCurrentPlaying()) {
						if (audioService.isPlaying()) {
							addMenuItem(menu, 16, R.string.audio_context_menu_pause);
						}
					}

					if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						boolean playing = (isCurrentPlaying()) && ((audioService.isPlaying()));
						if (!playing) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}

						if (isCurrentPlaying()) {
							if (audioService.isPlaying()) {
								addMenuItem(menu, 16, R.string.audio_context_menu_pause);
							}
						}

						if ((isCurrentPlaying()) && ((audioService.isPlaying()) || (audioService.isPaused()))) {
							addMenuItem(menu, 17, R.string.audio_context_menu_stop);
						}
					} else {
						// In this branch audioService is null, so isCurrentPlaying is false, the
						// right-hand test is never evaluated, and play is always added.
						boolean playing = (isCurrentPlaying()) && ((audioService.isPlaying()));
						if (!playing) {
							addMenuItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}

				boolean rewindable = ((seekBar != null) && (seekBar.getProgress() > 0));
				if (rewindable) {
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}

				if (audioCache.isCached(getCurrentFile())) {
					addMenuItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;

		switch (id) {
			case 0:
				// Dialog id 0 is built by DialogFactory; every other id goes to the superclass.
				dialog = DialogFactory.createDialog(this);
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are kept so that updateMenuItems and updateGotoItem can change their
		// visibility later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					String shareText = "";
					String title = getTitle().toString();
					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrack);
						if (item != null) {
							String description = item.getTitle();
							String artist = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();
							boolean hasArtist = ((artist != null) && (artist.length() > 0));
							boolean hasAlbum = ((album != null) && (album.length() > 0));
							boolean hasDate = ((date != null) && (date.length() > 0));
							// Example: title T with artist A, album B and a readable date D gives
							// "T (A, B, D) " followed by the URI. An unreadable date is dropped,
							// and with only an unreadable date the title is followed by " ()".
							if (hasArtist || hasAlbum || hasDate) {
								description += " (";

								if (hasArtist) {
									description += artist;
									if (hasAlbum) {
										description += ", " + album;
									}

									if (hasDate) {
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null) {
											description += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasAlbum) {
									description += album;
									if (hasDate) {
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null) {
											description += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
										}
									}
								} else if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										description += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}

								description += ")";
							}

							shareText = description + " ";

							shareText += item.getUri();
						}
					} else {
						// With no playlist, the activity title is shared instead of an item.
						shareText = title;
					}
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
					shareActionProvider.setShareIntent(sendIntent);
				}
			}
		} else {
			// With sharing off, the share item is removed from the inflated menu.
			menu.removeItem(R.id.share);
		}

		// The common items are added after this screen's own items, from the same inflater.
		MenuHelper.addCommonItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The current playlist replaces the shown one only when it exists. An absent TRACK_INDEX,
		// or -1, keeps the shown track.
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast21230_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.stop: {
				if (isCurrentTrackPlaying()) {
					Intent stopIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
			case R.id.preferences: {
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			case R.id.download: {
				if (audioCache != null) {
					audioCache.startDownload(getCurrentFile(), false, false);
				} else {
					Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentFile());
					downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);

					startService(downloadIntent);
				}
				return true;
			}
			case R.id.cancel_download: {
				if (audioCache != null) {
					audioCache.cancelDownload(getCurrentFile());
				}
				return true;
			}
			case R.id.goto_current_track: {
				if (playlist != null) {
					// Jumps to the playlist's current index. -1 means no track is current, and a
					// message is shown instead.
					int targetTrack = playlist.getCurrentIndex();
					if (targetTrack != -1) {
						loadTrack(targetTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
			case R.id.rewind: {
				if (isCurrentTrackPlaying()) {
					audioService.seekTo(0);
					if ((audioCache != null) && (playlist != null)) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCache.setProgress(currentItem.getUri(), 0);
						}
					}

					if ((getSeekBar() != null) && (isCurrentPlaying())) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.delete: {
				if (audioCache != null) {
					audioCache.deleteItem(getCurrentFile());
				} else {
					Intent deleteIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentFile());

					startService(deleteIntent);
				}
				return true;
			}
			default:
				// Gives MenuHelper's common items the first chance, then the superclass. Returns
				// false only when neither handles the item.
				if (!MenuHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
					return false;
				} else {
					return true;
				}
		}
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Sets all visibilities directly before each display. Go-to-track shows when the service holds
	 * this playlist and its index is set and differs from the shown one. Download, cancel and
	 * delete follow updateMenuItems, except that cancel also shows while queued and all three need
	 * downloadEnabled.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean currentTrackEligible = playlist.matches(audioService.getPlaylist());
				int newTrackIndex = playlist.getCurrentIndex();
				boolean gotoTrackEnabled = (currentTrackEligible && newTrackIndex != -1) && newTrackIndex != currentTrack;
				gotoTrackItem.setVisible(gotoTrackEnabled);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		if (downloadEnabled && (audioCache != null) && (playlist != null)) {
			final String file = getCurrentFile();
			AudioItem item = playlist.getItem(currentTrack);
			boolean downloadable = (item != null && item.isRemote()) && !audioCache.isCached(file);

			if (downloadItem != null) {
				downloadItem.setVisible((downloadable) && isDownloadable(file));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible((downloadable) && isDownloading(file));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCache.isCached(getCurrentFile()));
			}
		} else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}

			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate under the same key.
		outState.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);

		// The playlist comes from the playlist manager only when none is set yet, and the shown or
		// requested track is loaded before the services bind.
		if (playlist == null) {
			playlist = Podcast21230_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast21230_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (currentTrack != -1) {
				loadTrack(currentTrack);
			} else {
				Intent startIntent = getIntent();
				if (startIntent != null) {
					int trackIndex = startIntent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// The flags stop a second bind from starting while the first is pending. Player type 2
		// matches what startPlayback sets.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent createIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, getApplicationContext(), AudioService.class);
			createIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
			bindService(createIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent createIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(createIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start. onStop unregisters it and clears
		// the field, so the next start registers it again.
		if (serviceReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new Podcast21230_Episode$AudioServiceReceiver(this);
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, serviceFilter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new Podcast21230_Episode$FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerReceiver(downloaderReceiver, serviceFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter serviceFilter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
			serviceFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast21230_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, serviceFilter);
			}
		}

		// Shows the player's position at once if the service is already bound. Otherwise the
		// connection calls updateSeekBar when binding completes.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves under the same file name the cache connection loads, through the bound service or,
		// when it is not bound, through an intent.
		if (audioCache != null) {
			audioCache.saveCache("Podcast21230_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", "Podcast21230_cache.dat");
			startService(saveIntent);
		}

		// Unbinds when bound or while a bind is still pending, then clears both flags and the
		// reference so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;
		}

		// Unregistering clears each field, so no broadcast reaches the screen after it stops.
		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Drops cached view references; the lazy getters look them up again after a restart.
		statusView = null;
		seekBar = null;

		ActivityTracker.onStop(this);
	}

	// The helpers below are nested here because other families construct helpers of the same names
	// with their own screens.

	/**
	 * Binds the audio service. The service gets this screen's playlist unless it is busy with
	 * another one; without a playlist of its own, the screen adopts the service's list when that
	 * list belongs to this screen.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		final Podcast21230_Episode episode;

		AudioServiceConnection(Podcast21230_Episode episode) {
			this.episode = episode;
		}

		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// Unwraps the service from its binder. A null service leaves serviceBound false.
			episode.audioService = (AudioService)((ServiceBinder)binder).getService();
			if (episode.audioService == null) {
				return;
			}
			episode.serviceBound = true;
			episode.updateSeekBar();
			Playlist servicePlaylist = episode.audioService.getPlaylist();
			if (episode.playlist != null) {
				// An empty service takes this screen's playlist and player type 2.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.setPlayerType(2);
				} else if (episode.playlist.matches(servicePlaylist)) {
					// If the service already holds the same list, the screen switches to the
					// service's object, so both work on one playlist.
					episode.playlist = servicePlaylist;
				} else {
					// A different list in the service is replaced only when its player is not
					// preparing, playing or paused.
					PlayerState state = servicePlaylist.getPlayerState();
					if ((state != PlayerState.Preparing) && (state != PlayerState.Playing) && (state != PlayerState.Paused)) {
						episode.audioService.setPlaylist(episode.playlist);
						episode.audioService.setPlayerType(2);
					}
				}
				episode.invalidateOptionsMenu();
				// When the service is paused on the shown item, pauseTicker is called, as
				// applyPlayerState does for Paused.
				if ((episode.playlist.getCurrentIndex() == episode.currentTrack) && (episode.audioService.getState() == PlayerState.Paused)
						&& (episode.playlist.getCurrentItem().isSameAs(episode.audioService.getCurrentItem()))) {
					episode.pauseTicker();
				}
			} else if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (episode.audioService.getPlayerType() == 2)) {
				// Without a list of its own, the screen adopts the service's list only when the
				// service uses player type 2. It then shows the service's current track.
				String className = episode.getClass().getName();
				if (className.equals(servicePlaylist.getOwnerClassName()) || className.contains(servicePlaylist.getSourceName())) {
					episode.playlist = servicePlaylist;
					Podcast21230_Episode.showTrack(episode, servicePlaylist.getCurrentIndex());
				}
			}
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			// Clears the bound state. serviceBinding is left as it is.
			episode.serviceBound = false;
			episode.audioService = null;
		}
	}

	/**
	 * Binds the cache service, loads this podcast's cache file and shows the shown track's cache
	 * state and saved position.
	 */
	static final class AudioCacheConnection implements ServiceConnection {
		final Podcast21230_Episode episode;

		AudioCacheConnection(Podcast21230_Episode episode) {
			this.episode = episode;
		}

		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			episode.audioCache = (AudioCacheService)((ServiceBinder)binder).getService();
			episode.cacheBound = true;
			if (episode.audioCache != null) {
				// The list screen loads and saves this same file name.
				episode.audioCache.loadCache("Podcast21230_cache.dat");
				if (episode.playlist != null) {
					AudioItem item = episode.playlist.getItem(episode.currentTrack);
					if (item != null) {
						episode.showFileStatus(item.getUri());
						// The player's own position wins while it is on this track.
						if ((episode.audioService == null) || !(episode.playlist.matches(episode.audioService.getPlaylist())
								&& (episode.audioService.getTrackIndex() == episode.currentTrack))) {
							episode.showFileProgress(item.getUri());
						}
					}
				}
				episode.updateMenuItems();
			}
		}

		public final void onServiceDisconnected(ComponentName componentName) {
			// Clears the bound state so every method falls back to intents until the cache binds
			// again.
			episode.cacheBound = false;
			episode.audioCache = null;
		}
	}

	// The pause button.
	static final class PauseClickListener implements View.OnClickListener {
		final Podcast21230_Episode episode;

		PauseClickListener(Podcast21230_Episode episode, byte unused) {
			this.episode = episode;
		}

		public final void onClick(View view) {
			episode.pausePlayback();
		}
	}

	// The play button: plays in the mode set in the preferences.
	static final class PlayClickListener implements View.OnClickListener {
		final Podcast21230_Episode episode;

		PlayClickListener(Podcast21230_Episode episode, byte unused) {
			this.episode = episode;
		}

		public final void onClick(View view) {
			Podcast21230_Episode.playWithMode(episode, episode.playMode);
		}
	}

	/**
	 * A drag of the seek bar seeks the player when it is on this track, and always keeps the
	 * position as the track's saved position.
	 */
	static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast21230_Episode episode;

		SeekBarListener(Podcast21230_Episode episode) {
			this.episode = episode;
		}

		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// fromUser excludes changes made by code, such as the once-a-second updates, so only a
			// drag seeks the player or saves a position.
			if (fromUser && (episode.audioService != null)) {
				if ((episode.playlist != null) && episode.playlist.matches(episode.audioService.getPlaylist())
						&& (episode.audioService.getTrackIndex() == episode.currentTrack)) {
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(episode.getCurrentFile(), progress);
				}
			}
		}

		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	// Moves the seek bar and the time with the player, once a second while playing.
	static final class ProgressRunnable implements Runnable {
		final Podcast21230_Episode episode;

		ProgressRunnable(Podcast21230_Episode episode) {
			this.episode = episode;
		}

		/**
		 * Stops when the bar or the service is gone. It reposts itself every 1000 ms only while
		 * playing, so a pause ends the chain and updateSeekBar starts a new one.
		 */
		public final void run() {
			if ((episode.seekBar == null) || (episode.audioService == null)) {
				return;
			}
			if ((episode.audioService.isPlaying() || episode.audioService.isPaused()) && (episode.playlist != null)
					&& episode.playlist.matches(episode.audioService.getPlaylist())
					&& (episode.audioService.getTrackIndex() == episode.currentTrack)) {
				int position = episode.audioService.getPosition();
				// A position of 0 or less shows 0:00 at the start of the bar.
				if (position > 0) {
					episode.seekBar.setProgress(position);
					episode.setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					episode.seekBar.setProgress(0);
					episode.setCurrentTime("0:00");
				}
				if (episode.audioService.isPlaying()) {
					episode.seekBar.postDelayed(episode.progressRunnable, 1000);
				}
			}
		}
	}
}
