/*
 * An activity that shows one podcast episode from the shared playlist and controls its playback
 * and offline download. onStart fetches the playlist from Podcast21228_PlaylistManager, loads the
 * track to show, binds the player (AudioService) and cache (AudioCacheService) services, and
 * registers three broadcast receivers. onStop saves the cache file, unbinds both services,
 * unregisters the receivers and drops cached views. Commands go to the bound service objects when
 * present, or as intents to the services otherwise, while the receivers and service connections
 * write back into the package-visible fields. currentTrackIndex selects the shown playlist item,
 * and the URL derived from it by getCurrentUrl() is the key for cache lookups and for matching
 * broadcasts.
 */
package com.mivorio.dev341420.app596037;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * Podcast episode activity
 */
public class Podcast21228_Episode extends SherlockActivity {

	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Private, static and never assigned in this class. When false, onPrepareOptionsMenu hides all
	 * three download items and the context menu leaves out both download entries.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of filling its share intent.
	 */
	private boolean shareEnabled = false;

	Playlist playlist;
	int podcastId = -1;
	/**
	 * -1 means no track is shown. The value is saved under "Track" in onSaveInstanceState and read
	 * back in onCreate.
	 */
	int currentTrackIndex = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private TextView statusText;
	SeekBar seekBar;
	TextView currentTimeText;
	private ImageView backgroundImage;
	private TextView totalTimeText;
	/**
	 * Looked up lazily by the receivers and kept here; it stays null if the layout lacks the view.
	 */
	ProgressBar downloadProgress;
	/**
	 * The four menu items are captured in onCreateOptionsMenu and stay null until then, so menu
	 * updates made before the menu exists are skipped.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoCurrentTrackItem;
	/**
	 * Overwritten from the preferences in every onStart; context menu item 15 plays with this
	 * mode.
	 */
	PlayMode playbackMode = PlayMode.STREAM;
	boolean blinkVisible;

	/**
	 * Runs the delayed status update that the cache receiver posts after a delete.
	 */
	final Handler handler = new Handler();

	/**
	 * setPlayingButtons puts playClickListener on the buttons area while not playing and
	 * pauseClickListener while playing; the play and pause buttons keep these listeners.
	 */
	private EpisodeQueueClickListener playClickListener = new EpisodeQueueClickListener(
			this);
	private EpisodeInfoClickListener pauseClickListener = new EpisodeInfoClickListener(
			this);

	/**
	 * playerBindRequested marks a bindService call made but possibly not yet connected. onStart
	 * then avoids a second bind, and onStop still unbinds.
	 */
	boolean playerBound;
	private boolean playerBindRequested;
	AudioService audioService;
	private ServiceConnection audioConnection = new EpisodePlayerConnection(
			this);

	boolean cacheBound;
	private boolean cacheBindRequested;
	/**
	 * Non-null only while the cache service is bound and cleared in onStop; most actions fall back
	 * to an intent, or skip the work, when it is null.
	 */
	AudioCacheService audioCache;
	private ServiceConnection cacheConnection = new EpisodeCacheConnection(this);

	private Podcast21228_Episode$AudioCacheServiceReceiver cacheReceiver;
	private Podcast21228_Episode$AudioServiceReceiver audioServiceReceiver;
	private Podcast21228_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	private ProgressTicker loadingAnimator = new ProgressTicker(
			new EpisodeBlinkRunnable(this));

	/**
	 * Posted on the seek bar 1000 ms ahead while the player is playing this track.
	 */
	Runnable progressUpdater = new EpisodeProgressUpdater(this);

	/**
	 * The lookup is cached; onStop clears seekBar so the next call after a restart looks it up
	 * again.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * The cache's state wins unless it is NONE or no cache is bound. For example, a track cached
	 * as DOWNLOADED stays DOWNLOADED when asked with PLAYING, and an unknown track gets PLAYING.
	 */
	final CacheState resolveStatus(String url, CacheState status) {
		CacheState cacheStatus;
		if (audioCache != null) {
			cacheStatus = audioCache.getStatus(url);
		} else {
			cacheStatus = CacheState.NONE;
		}

		return cacheStatus == CacheState.NONE ? status : cacheStatus;
	}

	/**
	 * Makes trackIndex the shown track and refreshes the screen for it: text fields, cached status
	 * and position, duration, menu items and, if the player is on this track, buttons and status
	 * from its state. Nothing changes, not even currentTrackIndex, when the playlist is null or
	 * has no item at trackIndex.
	 */
	void loadTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				currentTrackIndex = trackIndex;
				String title = trackItem.getTitle();
				String description = trackItem.getDescription();
				String artist = trackItem.getArtist();
				String dateString = "";
				// A date that DateParser can parse is shown relative to now at minute resolution
				// with abbreviated words; one it cannot parse is shown as its raw text.
				if (trackItem.getDate() != null && trackItem.getDate().length() > 0) {
					Date publishDate = DateParser.parse(trackItem
							.getDate());
					Date now = new Date();
					if (publishDate != null) {
						CharSequence relativeTime = DateUtils
								.getRelativeTimeSpanString(
										publishDate.getTime(), now.getTime(),
										DateUtils.MINUTE_IN_MILLIS,
										DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
						dateString = relativeTime.toString();
					} else {
						dateString = trackItem.getDate();
					}
				}

				TextView view = (TextView) findViewById(R.id.title_text);
				if (view != null) {
					view.setText(title);
				}

				view = (TextView) findViewById(R.id.track_text);
				// The track number is shown 1-based: index 0 of a 12-item playlist fills x_of_y
				// with 1 and 12.
				if (currentTrackIndex != -1 && playlist != null) {
					String trackNumberText = getString(R.string.x_of_y,
							currentTrackIndex + 1, playlist.size());
					if (view != null) {
						view.setText(trackNumberText);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				view = (TextView) findViewById(R.id.date_text);
				if (dateString != null && dateString.length() > 0) {
					if (view != null) {
						view.setText(dateString);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}

				view = (TextView) findViewById(R.id.description_text);
				if (view != null) {
					if (description != null) {
						view.setText(description);
					} else {
						view.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistHeadingRule = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistHeadingRule != null) {
						artistHeadingRule.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistHeadingRule != null) {
						artistHeadingRule.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				refreshDownloadStatus(trackItem.getUri());
				updateCachedProgress(trackItem.getUri());
				// The item duration is in seconds while the seek bar counts milliseconds: 90
				// seconds gives a max of 90000, matching the millisecond positions formatted by
				// formatMillis.
				if (trackItem.getDuration() > 0) {
					setTotalTimeText(TimeFormatter.formatSeconds(trackItem.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(trackItem.getDuration() * 1000);
					}
				}
				updateGotoMenuItem();
				updateDownloadMenuItems();

				// The player's state is reflected only when it is bound and playing this very
				// track, using the same mapping as the STATE_CHANGED handling in the player
				// receiver.
				if (audioService != null && isCurrentTrackActive()) {
					setPlayingButtons(audioService.isPlaying());
					PlayerState playerState = audioService.getState();
					if (playerState == PlayerState.Playing) {
						updatePlaybackControls();
						startLoadingAnimation();
						showStatus(resolveStatus(getCurrentUrl(),
								CacheState.PLAYING));
					} else if (playerState == PlayerState.Paused) {
						pauseLoadingAnimation();
						showStatus(CacheState.PAUSED);
					} else if (playerState == PlayerState.Stopped) {
						resetProgress();
						startLoadingAnimation();
						showStatus(resolveStatus(getCurrentUrl(),
								CacheState.STOPPED));
					} else if (playerState == PlayerState.Preparing) {
						startLoadingAnimation();
						if (playlist != null) {
							AudioItem item = playlist.getItem(currentTrackIndex);
							if (item != null && item.isRemote()) {
								if (audioCache == null
										|| !audioCache.isCached(item.getUri())) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
				}

				String sectionTrackingName = "Podcast ("
						+ MenuHelper.getTitle(this, podcastId) + ")";
			}
		}
	}

	/**
	 * startService comes first so the player stays started on its own after this screen unbinds. A
	 * new bind sets playerBindRequested so onStop unbinds; an existing bind only refreshes the
	 * controls.
	 */
	void startPlayerService(Intent intent) {
		startService(intent);
		if (!playerBound) {
			playerBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updatePlaybackControls();
		}
	}

	/**
	 * Ids already in the menu are skipped, so adding the same entry twice leaves one copy.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int title) {
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, title);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its label.
	 */
	final void showStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (status != CacheState.STOPPED && status != CacheState.READY) {
				statusText.setText(status.getLabel(this));
			} else {
				statusText.setText("");
			}
		}
	}

	/**
	 * Chooses how to play the shown track. Local, asset and stream-only items, and remote items
	 * already cached, go straight to the player at the seek bar position. An uncached remote item
	 * streams in STREAM mode; otherwise it starts a download with the same startDownload arguments
	 * as the download-and-play menu entry.
	 */
	void startPlayback(PlayMode playMode) {
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			// A bound player gets this playlist, player type 2 and autoplay before the PLAY intent
			// refers to a track index in it.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
				audioService.setAutoPlay(true);
			}
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null) {
				if (item.isLocal() || item.isAsset() || item.isStreamOnly()) {
					Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",
							currentTrackIndex);
					intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
							2);
					// The seek bar position in milliseconds is both sent as SEEK_TO and saved as
					// the track's cached progress.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekTo);
					if (audioCache != null) {
						audioCache.setProgress(item.getUri(), seekTo);
					}
					showStatus(CacheState.PLAYING);
					startPlayerService(intent);
				} else if (!item.isStreamOnly() && item.isRemote()) {
					if (audioCache != null) {
						if (audioCache.isCached(item.getUri())) {
							Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);
							intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",
									currentTrackIndex);
							intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
									2);
							int seekTo = getSeekPosition();
							intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekTo);
							audioCache.setProgress(item.getUri(), seekTo);
							// STREAMING is shown only if the player already holds this URL and
							// reports streaming; otherwise the cached file is assumed to play
							// locally.
							if (audioService != null
									&& isCurrentUrl(audioService
											.getCurrentItem()
											.getUri())
									&& audioService.isStreaming()) {
								showStatus(CacheState.STREAMING);
							} else {
								showStatus(CacheState.PLAYING);
							}
							startPlayerService(intent);
						} else {
							if (playMode == PlayMode.STREAM) {
								Intent intent = new Intent(
										"com.mivorio.dev341420.app596037.audio.action.PLAY", null,
										getApplicationContext(),
										AudioService.class);
								intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",
										currentTrackIndex);
								intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
										2);
								int seekTo = getSeekPosition();
								intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO",
										seekTo);
								audioCache.setProgress(item.getUri(), seekTo);
								if (audioService != null
										&& isCurrentUrl(audioService
												.getCurrentItem()
												.getUri())
										&& audioService.isPlayingLocalFile()) {
									showStatus(CacheState.PLAYING);
								} else {
									showStatus(CacheState.STREAMING);
								}
								startPlayerService(intent);
							} else {
								// Nothing is started when the cache already reports QUEUED,
								// DOWNLOADING, DOWNLOADED or PLAYING, so a second download of the
								// same track is never queued here.
								if (isDownloadable(item.getUri())) {
									String path = item.getUri();
									if (path != null && path.length() > 0) {
										// Downloads need external storage; without it the user
										// gets a toast and no download starts.
										if (StorageChecker.isExternalStorageAvailable()) {
											audioCache.setProgress(item.getUri(),
													getSeekPosition());
											if (!audioCache.startDownload(path,
													false, true)) {
												Toast.makeText(
														this,
														R.string.error_unable_to_start_download,
														Toast.LENGTH_LONG)
														.show();
											}
										} else {
											Toast.makeText(this,
													R.string.error_external_storage_not_available,
													Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					} else {
						Toast.makeText(this,
								R.string.error_unable_to_access_cache,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. A click on the buttons area goes to
	 * pauseClickListener while playing and to playClickListener otherwise.
	 */
	void setPlayingButtons(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView
					.setOnClickListener(playing ? pauseClickListener
							: playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False without a bound cache. For example, NONE or PAUSED returns true, while DOWNLOADED
	 * returns false.
	 */
	private boolean isDownloadable(String path) {
		if (audioCache != null) {
			CacheState status = audioCache.getStatus(path);
			if (status != CacheState.QUEUED
					&& status != CacheState.DOWNLOADING
					&& status != CacheState.DOWNLOADED
					&& status != CacheState.PLAYING) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when the bound player holds this screen's playlist, whichever track it is on;
	 * isCurrentTrackActive also requires that track to be the shown one.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING; used to offer and show the cancel entries.
	 */
	private boolean isDownloadPending(String path) {
		if (audioCache != null) {
			CacheState status = audioCache.getStatus(path);
			if (status == CacheState.QUEUED
					|| status == CacheState.DOWNLOADING) {
				return true;
			}
		}

		return false;
	}

	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrackIndex;
	}

	/**
	 * The empty check keeps "" from matching getCurrentUrl()'s result when no track is shown.
	 */
	final boolean isCurrentUrl(String url) {
		return url != null && url.length() > 0 && url.equals(getCurrentUrl());
	}

	/**
	 * Acts only when the player is on the shown track of this playlist. The cache is marked PAUSED
	 * before the PAUSE intent goes to the player.
	 */
	final void pausePlayback() {
		if (audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrackIndex) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentUrl(), CacheState.PAUSED);
			}
			Intent pauseIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	final void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Falls back to 0 when the layout has no seek bar, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	final void refreshDownloadStatus(String url) {
		if (audioCache != null) {
			showStatus(audioCache.getStatus(url));
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at currentTrackIndex; callers and the
	 * receivers treat "" as no track.
	 */
	final String getCurrentUrl() {
		AudioItem item = playlist != null ? playlist.getItem(currentTrackIndex) : null;
		return item != null ? item.getUri() : "";
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the seek bar as it is.
	 */
	final void updateCachedProgress(String url) {
		if (audioCache != null) {
			int seekPos = audioCache.getProgress(url);
			if (seekPos > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPos));
				}
			}
		}
	}

	/**
	 * The goto item is visible when the bound player runs this playlist and its current index
	 * differs from the shown track. The menu is invalidated only when visibility actually changes.
	 */
	final void updateGotoMenuItem() {
		if (gotoCurrentTrackItem != null) {
			boolean visible = gotoCurrentTrackItem.isVisible();
			boolean currentVisible = false;

			if (audioService != null && currentTrackIndex != -1) {
				if (isPlaylistActive()) {
					if (playlist != null
							&& playlist.getCurrentIndex() != currentTrackIndex) {
						currentVisible = true;
					}
				}
			}

			if (visible != currentVisible) {
				gotoCurrentTrackItem.setVisible(currentVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(timeString);
		}
	}

	/**
	 * Download shows for a remote, uncached, downloadable track; cancel only while the cache
	 * reports DOWNLOADING; delete for a remote track that is cached. One invalidateOptionsMenu
	 * call follows if any item changed, which reruns onPrepareOptionsMenu.
	 */
	final void updateDownloadMenuItems() {
		if (audioCache != null && playlist != null) {
			String url = getCurrentUrl();

			boolean currentUnadded = false;
			boolean currentDownloading = false;
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null && item.isRemote()) {
				if (audioCache != null && !audioCache.isCached(url)) {
					currentUnadded = true;

					if (audioCache.getStatus(url) == CacheState.DOWNLOADING) {
						currentDownloading = true;
					}
				}
			}

			boolean isDownloadable = false;
			if (currentUnadded && isDownloadable(url)) {
				isDownloadable = true;
			}

			boolean menuChanged = false;
			if (downloadItem != null) {
				if (downloadItem.isVisible() != isDownloadable) {
					downloadItem.setVisible(isDownloadable);
					menuChanged = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible() != currentDownloading) {
					cancelDownloadItem.setVisible(currentDownloading);
					menuChanged = true;
				}
			}

			if (deleteItem != null) {
				boolean cacheItemPresent = false;
				if (item != null && item.isRemote()) {
					if (audioCache.isCached(getCurrentUrl())) {
						cacheItemPresent = true;
					}
				}
				if (deleteItem.isVisible() != cacheItemPresent) {
					deleteItem.setVisible(cacheItemPresent);
					menuChanged = true;
				}
			}

			if (menuChanged) {
				invalidateOptionsMenu();
			}
		} else {
			// Without a bound cache or a playlist, all three download items are hidden.
			boolean menuChanged = false;
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				menuChanged = true;
			}

			if (menuChanged) {
				invalidateOptionsMenu();
			}
		}
	}

	final void setCurrentTimeText(String timeString) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(timeString);
		}
	}

	/**
	 * Sets the seek bar and current-time text to zero.
	 */
	final void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Always looks up the seek bar afresh and does nothing until the player is bound. When the
	 * player is prepared on the shown track, its duration and position drive the bar; otherwise
	 * the cache's saved progress is used. Each call installs a new seek listener and sets the
	 * buttons from the player's playing state.
	 */
	final void updatePlaybackControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean playlistActive = false;
			if (playlist != null) {
				if (playlist.matches(audioService.getPlaylist())) {
					playlistActive = true;
				}
			}
			boolean currentTrackActive = false;
			if (playlistActive
					&& audioService.getTrackIndex() == currentTrackIndex) {
				currentTrackActive = true;
			}
			if (audioService.isPrepared() && currentTrackActive) {
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int audioTotal = audioService.getDuration();
				if (audioTotal > 0) {
					setTotalTimeText(TimeFormatter.formatMillis(audioTotal));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					// Schedules the next refresh only while playing, so the updater does not run
					// for a paused or stopped player.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(currentTrackIndex);
				}
				if (audioCache != null && item != null) {
					int savedPosition = audioCache.getProgress(item.getUri());
					if (savedPosition > 0) {
						seekBar.setProgress(savedPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(savedPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			boolean playing = audioService.isPlaying()
					&& currentTrackActive;
			seekBar.setOnSeekBarChangeListener(new EpisodeSeekBarListener(this));
			setPlayingButtons(playing);
		}
	}

	/**
	 * Calls start() on loadingAnimator.
	 */
	final void pauseLoadingAnimation() {
		if (loadingAnimator != null) {
			loadingAnimator.start();
		}
	}

	/**
	 * Calls stop() on loadingAnimator and shows the current-time text; it does nothing while
	 * currentTimeText has not been looked up by setCurrentTimeText.
	 */
	final void startLoadingAnimation() {
		if (loadingAnimator != null && currentTimeText != null) {
			loadingAnimator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		finish();
	}

	// Context menu item ids match those added in onCreateContextMenu
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;

		Intent downloadIntent = null;
		// 11 downloads and plays, 12 downloads only, 13 cancels, 14 streams, 15 plays in the
		// preferred mode, 16 pauses, 17 stops, 18 rewinds and 19 deletes the cached file.
		switch (item.getItemId()) {
		case 15:
			startPlayback(playbackMode);
			handled = true;
			break;
		case 14:
			startPlayback(PlayMode.STREAM);
			handled = true;
			break;
		case 18:
			// Rewind seeks the player even when it is on another track of this playlist and resets
			// that track's cached progress. The seek bar resets only when that track is the shown
			// one.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCache.setProgress(audioItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			handled = true;
			break;
		case 11:
			if (audioCache != null) {
				audioCache.startDownload(getCurrentUrl(), false, true);
			} else {
				// Without a bound cache, the download goes as an intent to the cache service, with
				// AUTOPLAY matching this entry.
				downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
						getCurrentUrl());
				downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
				startService(downloadIntent);
			}
			handled = true;
			break;
		case 12:
			if (audioCache != null) {
				audioCache.startDownload(getCurrentUrl(), false, false);
			} else {
				downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
						getCurrentUrl());
				downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			handled = true;
			break;
		case 13:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			handled = true;
			break;
		case 19:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			} else {
				Intent deleteIntent = new Intent(
						"com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
						getCurrentUrl());
				startService(deleteIntent);
			}
			handled = true;
			break;
		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			handled = true;
			break;
		case 17:
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		return handled;
	}

	/**
	 * Sets up the layout, buttons, context menus, action bar title and background, and restores
	 * the shown index; loading the track is left to onStart once the playlist is fetched.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast21228);

		TextView view = (TextView) findViewById(R.id.status_text);
		if (view != null) {
			try {
				// parseColor throws IllegalArgumentException for a bad colour string; it is
				// caught, and the layout's colour stays.
				view.setTextColor(Color.parseColor("#fc743a"));
			} catch (IllegalArgumentException e) {
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// A negative id means no podcast was found, and the app name becomes the action bar title.
		if (podcastId == -1) {
			podcastId = MenuHelper.getThemeId(this, "com.mivorio.dev341420.app596037.Podcast21228");
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			MenuHelper
					.setupActionBar(actionBar, true,
							themeHelper.lookup(this, "gallery"));
			if (podcastId >= 0) {
				MenuHelper.setActionBarTitle(actionBar,
						MenuHelper.getTitle(this, podcastId));
			} else {
				MenuHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage, getResources(),
					R.drawable.podcast21228_background_image);
		}

		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			}
		}

		if (playlist != null && currentTrackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra(
						"TRACK_INDEX", -1);
				playlist = Podcast21228_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}
		ActivityTracker.activityCreated(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Built fresh each time from the current state; with no bound cache or no playlist, only the
	 * header is set. A remote, uncached track gets download, cancel, stream, pause and stop
	 * entries; other tracks get play, pause and stop entries depending on the player.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (audioCache == null || playlist == null) {
				return;
			}
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null && item.isRemote()
					&& !audioCache.isCached(getCurrentUrl())) {
				if (downloadsEnabled) {
					if (isDownloadable(getCurrentUrl())) {
						addMenuItem(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(menu, 12,
								R.string.audio_context_menu_download);
					}
				}
				if (isDownloadPending(getCurrentUrl())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}
				String url = getCurrentUrl();
				boolean streamAvailable = false;
				if (audioCache != null) {
					CacheState status = audioCache.getStatus(url);
					// Streaming is offered unless the cache already has this track streaming,
					// downloading, downloaded, playing or paused.
					if (status != CacheState.STREAMING
							&& status != CacheState.DOWNLOADING
							&& status != CacheState.DOWNLOADED
							&& status != CacheState.PLAYING
							&& status != CacheState.PAUSED) {
						streamAvailable = true;
					}
				}
				if (streamAvailable) {
					addMenuItem(menu, 14,
							R.string.audio_context_menu_stream);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive()
						&& (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			} else {
				// audioService is null here, so isCurrentTrackActive() is false, Play is always
				// added and isPlaying() is never reached.
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			}

			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18,
						R.string.audio_context_menu_rewind);
			}

			// audioCache cannot be null here because of the early return above.
			if (audioCache.isCached(getCurrentUrl())) {
				addMenuItem(menu, 19,
						R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the menu and keeps the items that later updates toggle. With sharing on, it fills a
	 * plain-text share intent describing the shown track.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (shareProvider != null) {
					shareProvider.setShareHistoryFileName("share_history.xml");
					String description = "";
					String title = getTitle().toString();

					if (playlist != null) {
						AudioItem item = playlist.getItem(currentTrackIndex);
						if (item != null) {
							String text = item.getTitle();
							String author = item.getArtist();
							String album = item.getAlbum();
							String publishDate = item.getDate();
							boolean validAuthor = author != null
									&& author.length() > 0;
							boolean validAlbum = album != null && album.length() > 0;
							boolean validDate = publishDate != null
									&& publishDate.length() > 0;

							// The text is built as "title (author, album, date)" from whichever
							// parts are valid. For example, with an author and a parsable date but
							// no album, it reads "title (author, date)"; a date that does not
							// parse is left out.
							if (validAuthor || validAlbum || validDate) {
								text += " (";
								if (validAuthor) {
									text += author;
									if (validAlbum) {
										text += ", " + album;
									}
									if (validDate) {
										Date publishDateValue = DateParser
												.parse(publishDate);
										if (publishDateValue != null) {
											text += ", "
													+ DateUtils
															.formatDateTime(
																	Podcast21228_Episode.this,
																	publishDateValue
																			.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (validAlbum) {
									text += album;
									if (validDate) {
										Date publishDateValue = DateParser
												.parse(publishDate);
										if (publishDateValue != null) {
											text += ", "
													+ DateUtils
															.formatDateTime(
																	Podcast21228_Episode.this,
																	publishDateValue
																			.getTime(),
																	DateUtils.FORMAT_SHOW_DATE
																			| DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								} else if (validDate) {
									Date publishDateValue = DateParser
											.parse(publishDate);
									if (publishDateValue != null) {
										text += DateUtils
												.formatDateTime(
														Podcast21228_Episode.this,
														publishDateValue.getTime(),
														DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								text += ")";
							}

							// The share text is the built description followed by the track URL;
							// with no playlist, the activity title is used.
							description = text + " " + item.getUri();
						}
					} else {
						description = title;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							getString(R.string.listening_to, description));
					shareProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Clears the background image's drawables so the view no longer holds them.
	 */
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

	/**
	 * Keeps the old playlist if the manager returns none; a missing TRACK_INDEX (-1) leaves the
	 * shown track unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newPlaylist = Podcast21228_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				playlist = newPlaylist;
			}
			int trackIndex = intent.getIntExtra(
					"TRACK_INDEX", -1);
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
	}

	/**
	 * Handles the options menu: stop, jump to the player's current track, rewind, download, cancel
	 * and delete. Other ids go to MenuHelper first, then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		Intent downloadIntent = null;
		switch (item.getItemId()) {
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.stop:
			if (isPlaylistActive()) {
				Intent stopIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				// getCurrentIndex() returns -1 when the playlist has no current track, which gives
				// a toast instead of a load.
				if (trackIndex != -1) {
					loadTrack(trackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCache.setProgress(audioItem.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			handled = true;
			break;
		case R.id.download:
			if (audioCache != null) {
				audioCache.startDownload(getCurrentUrl(), false, false);
			} else {
				downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
						getCurrentUrl());
				downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			handled = true;
			break;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUrl());
			}
			handled = true;
			break;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUrl());
			} else {
				Intent deleteIntent = new Intent(
						"com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",
						getCurrentUrl());
				startService(deleteIntent);
			}
			handled = true;
			break;
		default:
			handled = MenuHelper.handleMenuItem(this, item)
					|| super.onOptionsItemSelected(item);
			break;
		}

		return handled;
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
	 * Recomputes item visibility before every display, which is what invalidateOptionsMenu
	 * triggers. Cancel shows here for both QUEUED and DOWNLOADING tracks.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean playlistActive = false;
				if (playlist.matches(audioService.getPlaylist())) {
					playlistActive = true;
				}

				int currentTrackIndex2 = playlist.getCurrentIndex();
				// Goto is visible only when the player runs this playlist, the playlist has a
				// current index and that index is not the shown track.
				gotoCurrentTrackItem.setVisible(playlistActive
						&& currentTrackIndex2 != -1
						&& currentTrackIndex2 != currentTrackIndex);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		if (!downloadsEnabled) {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		} else if (audioCache != null && playlist != null) {
			String url = getCurrentUrl();

			boolean currentUnadded = false;
			AudioItem item = playlist.getItem(currentTrackIndex);
			if (item != null && item.isRemote()) {
				if (audioCache != null && !audioCache.isCached(url)) {
					currentUnadded = true;
				}
			}

			if (downloadItem != null) {
				boolean isDownloadable = false;
				if (currentUnadded && isDownloadable(url)) {
					isDownloadable = true;
				}
				downloadItem.setVisible(isDownloadable);
			}

			if (cancelDownloadItem != null) {
				boolean isDownloading = false;
				if (currentUnadded && isDownloadPending(url)) {
					isDownloading = true;
				}
				cancelDownloadItem.setVisible(isDownloading);
			}

			if (deleteItem != null) {
				boolean deletable = false;
				if (item != null && item.isRemote() && audioCache.isCached(getCurrentUrl())) {
					deletable = true;
				}
				deleteItem.setVisible(deletable);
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

	/**
	 * Saves the shown index under "Track", the key onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Track", currentTrackIndex);
	}

	/**
	 * Fetches the playlist, loads the shown or requested track, reads the play mode, binds both
	 * services once and registers the three receivers. updatePlaybackControls runs last and does
	 * nothing while audioService is still null.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);

		if (playlist == null) {
			playlist = Podcast21228_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast21228_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (currentTrackIndex != -1) {
				loadTrack(currentTrackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra(
							"TRACK_INDEX", -1);
					if (trackIndex != -1) {
						loadTrack(trackIndex);
					}
				}
			}
		}

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// bindService with BIND_AUTO_CREATE creates the player for the binding without calling
		// startService; it starts only when startPlayerService sends PLAY.
		if (!playerBound && !playerBindRequested) {
			playerBindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
					2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			bindService(
					new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null,
							getApplicationContext(), AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered once per start; onStop unregisters it and sets
		// it to null so the next onStart registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter intFilter = new IntentFilter(
					"com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
			intFilter
					.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intFilter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
			intFilter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
			intFilter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
			intFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Podcast21228_Episode$AudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intFilter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter intFilter = new IntentFilter(
					"com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");

			intFilter
					.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS");
			intFilter
					.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
			intFilter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");
			intFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new Podcast21228_Episode$FileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, intFilter);
		}

		if (cacheReceiver == null) {
			IntentFilter intFilter = new IntentFilter(
					"com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");

			intFilter
					.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
			intFilter
					.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
			intFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
			intFilter
					.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
			intFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
			intFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new Podcast21228_Episode$AudioCacheServiceReceiver(this);
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, intFilter);
		}

		updatePlaybackControls();
	}

	/**
	 * Saves the cache file while audioCache is still set, then unbinds and unregisters. The save
	 * must come first because unbinding sets audioCache to null.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (audioCache != null) {
			audioCache.saveCache("Podcast21228_cache.dat");
		} else {
			Intent saveIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(), AudioCacheService.class);
			saveIntent.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME",
					"Podcast21228_cache.dat");
			startService(saveIntent);
		}

		// Unbinds also when only a bind was requested, since bindService registered the connection
		// even before it connected.
		if (playerBound || playerBindRequested) {
			unbindService(audioConnection);
			playerBound = false;
			playerBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Dropped so the next getSeekBar, showStatus or setStatusText call looks the views up
		// again.
		statusText = null;
		seekBar = null;

		ActivityTracker.onStop(this);
	}
}
