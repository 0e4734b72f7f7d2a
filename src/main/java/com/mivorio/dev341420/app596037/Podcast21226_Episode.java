package com.mivorio.dev341420.app596037;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

/**
 * Episode screen for one podcast track. It shows the track's details and sends play, pause and
 * stop requests to AudioService as intents. It binds AudioService and AudioCacheService between
 * onStart and onStop, and updates itself from three broadcast receivers registered over the same
 * span.
 */
public class Podcast21226_Episode extends SherlockActivity {

	/**
	 * Dialog id handled in onCreateDialog, which builds the dialog through DialogFactory.
	 */
	static final int DIALOG_APP_RATE = 0;
	
	// Toggles availability of the "Download" menu items.
	private static boolean downloadEnabled = true;

	/**
	 * -1 means the menu title index has not been looked up yet. onCreate resolves it only while it
	 * is still -1.
	 */
	int titleId = -1;
	/**
	 * Zero-based index into playlist, or -1 when no track is shown. It is saved under "Track" in
	 * onSaveInstanceState and read back in onCreate.
	 */
	int trackIndex = -1;
	private boolean shareEnabled = false;
	private ImageView backgroundImage;
	/**
	 * Only a starting value. onStart replaces it with the preference on every start, so setting
	 * changes apply after returning to the screen.
	 */
	PlayMode playMode = PlayMode.STREAM;
	
	// True while a bind to the respective service is pending
	private boolean cacheBinding;
	/**
	 * Set before bindService and cleared in onStop, so onStart and startAudioService don't issue a
	 * second bind while one is still pending.
	 */
	private boolean audioBinding;

	// Audio cache for saving downloads to the SD card
	AudioCacheService audioCache;

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		finish();
	}

	// Menu items that change based on optional features
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	ProgressBar downloadProgress;
	SeekBar seekBar;
	/**
	 * Looks the view up lazily. onStop nulls the field, so the view is found again after a
	 * restart.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Returns the cache state for the given URI, or the given fallback state
	 * when the cache has no state for it.
	 */
	final CacheState resolveState(String uri, CacheState isPlayerReady) {
		// NONE is also the result when the cache service is not bound, so an unbound cache always
		// yields the fallback.
		CacheState cacheState = CacheState.NONE;
		if (audioCache != null) {
			cacheState = audioCache.getStatus(uri);
		}
		if (cacheState == CacheState.NONE) {
			// Track not found in cache
			return isPlayerReady;
		}
		return cacheState;
	}
	
	/**
	 * Shows the track at index. When there is no playlist or no item at index, nothing changes,
	 * including trackIndex. Every header view is optional and is skipped if the layout lacks it.
	 */
	void showTrack(int index) {
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				// Update track index and extract info from current audio item
				trackIndex = index;
				final String title = audioItem.getTitle();
		    	final String description = audioItem.getDescription();
		    	final String artist = audioItem.getArtist();
		    	
		    	// Convert RSS time to readable string
		    	String date = "";
		    	// An absent or empty date leaves date empty, which hides the date line below.
		    	if (audioItem.getDate() != null && audioItem.getDate().length() > 0) {
		    		Date releaseDate = DateParser.parse(audioItem.getDate());
		    		Date currentDate = new Date();
		    		if (releaseDate != null) {
		    			// Time span relative to now, with a minimum resolution of one minute and
		    			// abbreviated relative and month formats.
		    			date = DateUtils.getRelativeTimeSpanString(
		    					releaseDate.getTime(), 
		    					currentDate.getTime(), 
		    					DateUtils.MINUTE_IN_MILLIS, 
		    					DateUtils.FORMAT_ABBREV_RELATIVE |
		    					DateUtils.FORMAT_ABBREV_MONTH).toString();
		    		}
		    		else {
		    			// Date not parsed by DateParser class
		    			date = audioItem.getDate();
		    		}
		    	}

				// Set header text views to match current track
				TextView tv = (TextView) findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}
				
				// Update position display (e.g., "4 of 6")
				tv = (TextView) findViewById(R.id.track_text);
				// trackIndex is zero-based and the text is one-based, so 1 is added. Index 3 of a
				// 6-item playlist shows as position 4.
				if (trackIndex != -1 && playlist != null) {
					final String trackPosition = getString(
							R.string.x_of_y, 
							trackIndex + 1,
							playlist.size());
					if (tv != null) {
						tv.setText(trackPosition);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				// Set date
				View dv = findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dv != null ) {
						((TextView)dv).setText(date);
						dv.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dv != null) {
						dv.setVisibility(View.GONE);
					}
				}
				
				// Set description
				final TextView descText = (TextView)findViewById(R.id.description_text);
				if (descText != null) {
					// A null description shows the no_description string. An empty one is shown as
					// empty text.
					if (description != null) {
						descText.setText(description);
					}
					else {
						descText.setText(getString(R.string.no_description));
					}
				}
				
				// Set artist
				final TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				final View artistLine = findViewById(R.id.artist_line);
				final TextView artistText = (TextView)findViewById(R.id.artist_text);
				if (artist != null && artist.length() > 0) {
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
				}
				else {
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
				
				// Get current stream state by querying cache for this URI
				refreshCacheStatus(audioItem.getUri());

			    // See if saved position exists for this track
				updateProgress(audioItem.getUri());
				
				// Set maximum length for seek bar
				if (audioItem.getDuration() > 0) {
					// Item duration is in seconds while seek bar progress is in milliseconds. A 95
					// s item gives a max of 95000.
					setTotalTimeText(TimeFormatter.formatSeconds(audioItem.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(audioItem.getDuration() * 1000);
					}
				}

		    	// Menu visibility depends on the new trackIndex, so it is refreshed only after the
		    	// index is updated.
		    	updateGotoTrackItem();
				updateMenuItems();
				
				// Update UI to match current audio state
				if (audioService != null && isPlayingCurrentTrack()) {
					// Set play / pause button state
					updatePlayPauseButtons(audioService.isPlaying());
					
					// Mirrors the handling of STATE_CHANGED in AudioServiceReceiver, so the screen
					// looks the same whether state arrives now or by broadcast.
					final PlayerState playerState = audioService.getState();
					if (playerState == PlayerState.Playing) {
						updateSeekBar();
						startFlashing();
						setPlaybackStatus(resolveState(getCurrentUri(), CacheState.PLAYING));
					}
					else if (playerState == PlayerState.Paused) {
						stopFlashing();
						setPlaybackStatus(CacheState.PAUSED);
					}
					else if (playerState == PlayerState.Stopped) {
						resetProgress();
						startFlashing();
						setPlaybackStatus(resolveState(getCurrentUri(), CacheState.STOPPED));
					}
					else if (playerState == PlayerState.Preparing) {
						startFlashing();
						
						// If track is streamable and not available in the cache right now,
						// set status to 'Buffering' by default. 
						if (playlist != null) {
							// Only shows 'Buffering' when the track must be fetched. A cached
							// file, or a bound cache that holds it, leaves the status unchanged.
							final AudioItem currentTrack = playlist.getItem(trackIndex);
							if (currentTrack != null && currentTrack.isRemote()
									&& (audioCache == null || !audioCache.isCached(currentTrack.getUri()))) {
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}
				
				final String newTitle = "Podcast (" + MenuHelper.getTitle(this, titleId) + ")";
			}
		}
	}

	// Resources for playback service
	Playlist playlist;
	AudioService audioService;
	boolean audioBound;
	boolean cacheBound;
	final Handler handler = new Handler();
	
	private EpisodePlayClickListener playClickListener = 
		new EpisodePlayClickListener(this, (byte) 0);
	private EpisodePauseClickListener pauseClickListener = 
		new EpisodePauseClickListener(this);

	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	private android.view.View buttons;
	
	/**
	 * Broadcast receiver, for event notifications from the background audio playback service.
	 */
	private Podcast21226_Episode$AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Broadcast receiver, for event notifications from the background file downloader service.
	 */
	private Podcast21226_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * The service is started before binding, so it keeps running after onStop unbinds. When
	 * already bound, no new bind is made and the seek bar is synced right away.
	 */
	void startAudioService(final Intent intent) {
		startService(intent);
		
		// Initiate progress updater
		if (!audioBound) {
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			updateSeekBar(); 
		}
	}

	/**
	 * The context menu is rebuilt on each open and some branches can add the same id. Skipping
	 * existing ids prevents duplicate entries.
	 */
	private static void addMenuItem(final ContextMenu contextMenu, final int id, final int stringId) {
		if (contextMenu.findItem(id) == null) {
			contextMenu.add(Menu.NONE, id, Menu.NONE, stringId);
		}
	}
	
	// Status text
	private TextView statusText;
	/**
	 * STOPPED and READY show no text. Every other state shows its label.
	 */
	void setPlaybackStatus(CacheState cacheState) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// Clear status for Stopped or Ready
			if (cacheState == CacheState.STOPPED ||
				cacheState == CacheState.READY) {
				// Clears rather than hides, so the view keeps its layout space.
				statusText.setText("");	
			}
			else {	
				statusText.setText(cacheState.getLabel(this));	
			}
		}
	}
	
	/**
	 * Does nothing without a playlist or with an invalid trackIndex. Otherwise it chooses between
	 * playing, streaming or queuing a download, depending on the item type, the cache and mode.
	 */
	void startPlayback(PlayMode mode) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					// Player type 2 goes with every PLAY intent here and is the only type
					// AudioServiceReceiver acts on. Keep these values in step.
					audioService.setPlayerType(2);
					audioService.setAutoPlay(true);
				}
				
				final AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Determine action to perform on this track.
					// All tracks use audio service; create and prepare audio service intent.
					if (audioItem.isLocal() || audioItem.isAsset() || audioItem.isStreamOnly()) {
						// External track, start in streaming player
						final Intent play = new Intent(
								"com.mivorio.dev341420.app596037.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);
						play.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
                        play.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
						
						// Get progress for current track
						final int progressSample = getSeekPosition();
						
						// Save seek position for current track to cache. This is saved immediately (regardless
						// of whether track is playing or stopped).
						play.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", progressSample);
						if (audioCache != null) {
							audioCache.setProgress(audioItem.getUri(), progressSample);
						}
							
						// Start track
						setPlaybackStatus(CacheState.PLAYING);
						startAudioService(play);
					}
					else if (!audioItem.isStreamOnly() && audioItem.isRemote()) {
						if (audioCache != null) {
							// Streamable track; check if currently in cache
							final boolean isInCache = audioCache.isCached(audioItem.getUri());
							
							// A cached copy is played even when mode is STREAM.
							if (isInCache) {
								// File is in cache; pass to service to play the file
								final Intent play = new Intent(
										"com.mivorio.dev341420.app596037.audio.action.PLAY",
										null,
										getApplicationContext(),
										AudioService.class);
								play.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
								play.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
								
								// Get progress for current track
								final int progressSample = getSeekPosition();
								
								// Save seek position for current track to cache. This is saved immediately (regardless
								// of whether track is playing or stopped).
								play.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", progressSample);
								audioCache.setProgress(audioItem.getUri(), progressSample);

								// Start track
								if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
									setPlaybackStatus(CacheState.STREAMING);
								}
								else {
									setPlaybackStatus(CacheState.PLAYING);
								}
								startAudioService(play);

							}
							else if (mode == PlayMode.STREAM) {
								// File not yet in cache; stream it
								final Intent stream = new Intent(
										"com.mivorio.dev341420.app596037.audio.action.PLAY",
										null,
										getApplicationContext(),
										AudioService.class);
								stream.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex);
								stream.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);

								// Get progress for current track
								final int progressSample = getSeekPosition();

								// Save seek position for current track to cache. This is saved immediately (regardless
								// of whether track is playing or stopped).
								stream.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", progressSample);
								audioCache.setProgress(audioItem.getUri(), progressSample);

								// Start track (if not already playing)
								if (audioService != null &&
										isCurrentUri(audioService.getCurrentItem().getUri()) && 
										audioService.isPlayingLocalFile()) {
									setPlaybackStatus(CacheState.PLAYING);
								}
								else {
									setPlaybackStatus(CacheState.STREAMING);
								}
								startAudioService(stream);
							}
							else if (isDownloadable(audioItem.getUri())) {
								// File not yet in cache; download it
								final String fromUri = audioItem.getUri();
								if (fromUri != null && fromUri.length() > 0) {
									// Check if external storage is available (e.g., SD card)
									if (StorageChecker.isExternalStorageAvailable()) {
										// External storage available; save seek position
										// for track and queue file download.
										final int progressSample = getSeekPosition();
										audioCache.setProgress(audioItem.getUri(), progressSample);
										// Same arguments as the 'Download and play' context item,
										// which sends AUTOPLAY true when the cache is not bound.
										if (!audioCache.startDownload(fromUri, false, true)) {
											Toast.makeText(
													this,
													R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}
									}
									else {
										Toast.makeText(
												this, 
												R.string.error_external_storage_not_available,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						} // cache != null
						else {
							// Unable to start cache service; show error
							Toast.makeText(
									this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		} // playlist != null
	}

	/**
	 * Changes play/pause button based on playing state.
	 * @param isPlaying
	 */
	void updatePlayPauseButtons(boolean isPlaying) {
		// Views are looked up lazily and may be absent from the layout. Each one is updated only
		// if found.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttons == null) {
			buttons = (View) findViewById(R.id.buttons);
		}
		if (buttons != null) {
			// The container click performs the opposite of the current state: pause while playing,
			// play otherwise.
			buttons.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns true if the track at the given URI is in a   
	 * state that allows downloading.
	 * @param fromUri
	 * @return
	 */
	private boolean isDownloadable(String fromUri) {
		// False when the cache is not bound. Otherwise true unless the track is queued,
		// downloading, downloaded or playing. NONE counts as downloadable.
		boolean result = false;
		if (audioCache != null) {
			final CacheState cacheState = audioCache.getStatus(fromUri);
			if (cacheState !=CacheState.QUEUED && 
				cacheState != CacheState.DOWNLOADING &&
				cacheState != CacheState.DOWNLOADED &&
				cacheState != CacheState.PLAYING) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Returns true if the audio service is using this playlist.
	 */
	private boolean isCurrentTrackPlaying() {
		// Compares only the playlist, not the track index. isPlayingCurrentTrack also requires the
		// service's index to equal trackIndex.
		return (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Returns true if the track at the given URI is in a   
	 * state that allows cancelling.
	 * @param fromUri
	 * @return
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		// False when the cache is not bound.
		boolean result = false;
		if (audioCache != null) {
			final CacheState cacheState = audioCache.getStatus(fromUri);
			if (cacheState == CacheState.QUEUED || 
				cacheState == CacheState.DOWNLOADING) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * True only when the service uses this playlist and sits on the shown track index.
	 */
	private boolean isPlayingCurrentTrack() {
		boolean result = false;
		if (audioService != null &&
			playlist != null &&
			playlist.matches(audioService.getPlaylist()) && 
			audioService.getTrackIndex() == trackIndex) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns true if the track at the given URI is the same as
	 * the track currently displayed in this Activity.
	 */
	final boolean isCurrentUri(String uri) {
		// Null or empty URIs never match, even when the current URI is empty.
		return (uri != null && 
				uri.length() > 0 && 
				uri.equals(getCurrentUri()));
	}
	
	/**
	 * The cache status is set to PAUSED before the intent is sent, so status lookups show the
	 * pause at once. Does nothing when another track or playlist is active.
	 */
	final void pausePlayback() {
		// Only pause if track is current in service
		if (audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist()) && 
				audioService.getTrackIndex() == trackIndex) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentUri(), CacheState.PAUSED);
			}
			final Intent pause = new Intent(
					"com.mivorio.dev341420.app596037.audio.action.PAUSE",
					null,
					this.getApplicationContext(),
					AudioService.class);
			startService(pause);
		}
	}
	
	final void setStatusText(final String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(text);
		}
	}
	
	/**
	 * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
	 */
	private int getSeekPosition() {
		int progressSample = 0;
		if (getSeekBar() != null) {
			progressSample = seekBar.getProgress();
		}
		return progressSample;
	}

	/**
	 * Shows the cache state as it is, including NONE, unlike resolveState which substitutes a
	 * fallback.
	 */
	final void refreshCacheStatus(String uri) {
		if (audioCache != null) {
			final CacheState cacheState = audioCache.getStatus(uri);
			setPlaybackStatus(cacheState);
		}
	}

	/**
	 * Empty string when there is no playlist. Receivers compare this against incoming URIs.
	 */
	final String getCurrentUri() {
		String result = "";
		if (playlist != null) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				result = audioItem.getUri();
			}
		}
		return result;
	}
	
	/**
	 * Saved positions are in milliseconds. Zero or less leaves the display untouched.
	 */
	final void updateProgress(final String fromUri) {
		   
	    if (audioCache != null) {
		    // See if saved position exists for this track
		    final int savedSample = audioCache.getProgress(fromUri);
	    
		    if (savedSample > 0) {
		    	if (getSeekBar() != null) {
			    	seekBar.setProgress(savedSample);
				    setCurrentTimeText(TimeFormatter.formatMillis(savedSample));	    		
				}
			}
	    }
	}

	/**
	 * Visible only when the service is bound, a track is shown, the service uses this playlist,
	 * and the playlist's current track is not the one shown.
	 */
	final void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			final boolean currentState = gotoTrackItem.isVisible();
			boolean newState = 
				(audioService != null &&
				trackIndex != -1 &&
				isCurrentTrackPlaying() &&
				!(playlist != null && 
						playlist.getCurrentIndex() == trackIndex));
			
			// The menu is invalidated only on a real change, to avoid needless menu rebuilds from
			// frequent broadcasts.
			if (currentState != newState) {
				gotoTrackItem.setVisible(newState);
				invalidateOptionsMenu();
			}
		}
	}

	private android.widget.TextView totalTimeText;
	private void setTotalTimeText(String total) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(total);
		}
	}

	/**
	 * Enables/disables menu items based on audio cache state.
	 */
	final void updateMenuItems() {
		// Collects changes so invalidateOptionsMenu runs at most once per call.
		boolean invalidate = false;
		if (audioCache != null && playlist != null) {
			String fromUri = getCurrentUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			
			// Set download / cancel / delete options
			final boolean isStreamable = (audioItem != null) &&
				audioItem.isRemote() && 
				!audioCache.isCached(fromUri);

			// Track can be downloaded/queued - or canceled.
			if (downloadItem != null) {
				final boolean currentState = downloadItem.isVisible();
				final boolean newState = isStreamable && isDownloadable(fromUri);
				
				if (currentState != newState) {
					downloadItem.setVisible(newState);
					invalidate |= true;
				}
			}
			if (cancelDownloadItem != null) {
				final boolean currentState = 
					cancelDownloadItem.isVisible();
				
				final boolean newState = isStreamable && 
					(audioCache != null && audioCache.getStatus(fromUri) == CacheState.DOWNLOADING);
				
				if (currentState != newState) {
					cancelDownloadItem.setVisible(newState);
					invalidate |= true;
				}
			}
			if (deleteItem != null) {
				final boolean currentState = deleteItem.isVisible();
				final boolean newState = (audioItem != null) && audioItem.isRemote() && 
						audioCache.isCached(fromUri);
				if (currentState != newState) {
					deleteItem.setVisible(newState);
					invalidate |= true;
				}
			}
		}
		else {
			// Without a bound cache or a playlist, all three items are hidden.
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate |= true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate |= true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate |= true;
			}
		}		
		
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}

	android.widget.TextView currentTimeText;
	final void setCurrentTimeText(String now) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(now);
		}
	}
	
	/**
	 * Resets the progress display on the main view to "0:00"
	 */
	final void resetProgress() {
		// Looks the seek bar up directly because this can run before getSeekBar has been called.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Syncs the seek bar, time display and play/pause buttons with the audio service.
	 */
	final void updateSeekBar() {
	    // Always looks the bar up again. onStop nulls it and the layout may have been rebuilt.
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
        	if (audioService != null) {
    	    	boolean isCurrentTrack = 
    	    		(playlist != null && playlist.matches(audioService.getPlaylist()) &&
    	    			audioService.getTrackIndex() == trackIndex);

    	    	// Update progress UI based on current service state
    	    	if (audioService.isPrepared() && 
    	    			isCurrentTrack) {
                	// Service duration and position are in milliseconds, matching the bar's
                	// progress units.
                	seekBar.setMax(audioService.getDuration());
                	int savedSample = audioService.getPosition();
                	if (savedSample > 0) {
        	    		seekBar.setProgress(savedSample);
        	    		setCurrentTimeText(TimeFormatter.formatMillis(savedSample));	    		
                		
                	}
                	else {
                		seekBar.setProgress(0);
        	    		setCurrentTimeText("0:00");
                	}
        	    	int totalSample = audioService.getDuration();
        	    	if (totalSample > 0 ) {
	    	    		setTotalTimeText(TimeFormatter.formatMillis(totalSample));
        	    	}
        	    	else {
        	    		setTotalTimeText("0:00");
        	    	}

                	if (audioService.isPlaying()) {
                		// Progress updates are scheduled one second later, and only while playing.
                		seekBar.postDelayed(progressUpdater, 1000);
                	}
            	}
    	    	else {
	    	    	// Not the current track, or not ready in service
	    	    	
	    	    	// Get audio item
	    	    	AudioItem currentTrack = null;
	    	    	if (playlist != null) {
	    	    		currentTrack = playlist.getItem(trackIndex);
	    	    	}

	    	    	// Get track's latest progress from cache
	    	    	if (audioCache != null && currentTrack != null) {
	    	    		int savedSample = audioCache.getProgress(currentTrack.getUri());
	    	    		if (savedSample > 0) {
	    	    			seekBar.setProgress(savedSample);
	    	    			setCurrentTimeText(TimeFormatter.formatMillis(savedSample));
	    	    		}
	    	    		else {
	    	    			// 0% progress for unplayed track
	                		seekBar.setProgress(0);
	    	    			setCurrentTimeText("0:00");
	    	    		}
	    	    	}
	    	    	else {
                		// The time text is left unchanged here, unlike the other zero-progress
                		// branches.
                		seekBar.setProgress(0);
	    	    	}
    	    	}

	        	// Update seek bar to "fast-forward"/"rewind" track
	        	seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));

        		// Update play/pause button state
        		final boolean updatePlayPauseButtons =  isCurrentTrack && audioService.isPlaying();
        		updatePlayPauseButtons(updatePlayPauseButtons);
        	} // audioServiceReady
        } // seekBar != null
	}

	private ProgressTicker progressFlasher = new ProgressTicker(new FlashCallback(this));

	final void stopFlashing() {
		if (progressFlasher != null) {
			progressFlasher.start();
		}
	}
	
	final void startFlashing() {
		// Needs currentTimeText to be looked up already. Before the first setCurrentTimeText call
		// this does nothing.
		if (progressFlasher != null && currentTimeText != null) {
			progressFlasher.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Handle long press context menu 
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 11 to 19 are the ones assigned in onCreateContextMenu. Each case must keep its id in
		// step with that method.
		switch (item.getItemId()) {
		
		case 14:
			// Stream current track
			startPlayback(PlayMode.STREAM);
			return true;
		case 15:
			// Start playing current track   
			startPlayback(playMode);
			return true;
		case 11:
			// Download and immediately play the download
    		if (audioCache != null) {
            	audioCache.startDownload(getCurrentUri(), false, true);
    		}
    		else {
    			// Start file cache service if not yet running
           		final Intent download = new Intent(
        				"com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
        				null,
        				this.getApplicationContext(),
        				AudioCacheService.class);
				download.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
				download.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
	            startService(download);
    		}
			return true;
		case 12:
    		// Download file in current track
    		if (audioCache != null) {
            	audioCache.startDownload(getCurrentUri(), false, false);
    		}
    		else {
    			// Start file cache service if not yet running
         		final Intent download = new Intent(
        				"com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
        				null,
        				this.getApplicationContext(),
        				AudioCacheService.class);
				download.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
				download.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
	            startService(download);
    		}
			return true;
		case 13:
			// Cancel download of current file
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			return true;
		case 16:
			// Pauses only when the service sits on this exact track.
			if (isPlayingCurrentTrack()) {
				pausePlayback();
			}
			return true;
		case 17:
			// Halt playback for current track
			if (isCurrentTrackPlaying()) {
				final Intent stop = new Intent(
						"com.mivorio.dev341420.app596037.audio.action.STOP",
						null,
						this.getApplicationContext(),
						AudioService.class);
				startService(stop);
			}
			return true;
		case 18:
			if (isCurrentTrackPlaying()) {
				// Rewind playback time and set seek bar to 0				
				audioService.seekTo(0);
				
				if (audioCache != null && playlist != null) {
					AudioItem audioItem = playlist.getCurrentItem();
					if (audioItem != null) {
						audioCache.setProgress(audioItem.getUri(), 0);
					}
				}
				// The bar is reset only if the service is on the shown track, because it may be
				// showing a different track.
				if (getSeekBar() != null && isPlayingCurrentTrack()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:
			// Delete episode from file system
    		if (audioCache != null) {
    			audioCache.deleteItem(getCurrentUri());
    		}
    		else {
    			// Start file cache service if not yet running
           		final Intent delete = new Intent(
        				"com.mivorio.dev341420.app596037.AudioCache.action.DELETE",
        				null,
        				this.getApplicationContext(),
        				AudioCacheService.class);
				delete.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
	            startService(delete);
        	}
			return true;
		default:
			return super
					.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Everything below looks views up in this layout, so it must be set first.
		setContentView(R.layout.podcast_episode_podcast21226);
		
		TextView tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			try {
				// A color that fails to parse leaves the layout's color unchanged.
				tv.setTextColor(
					android.graphics.Color.parseColor("#" + "91e3e6"));
			}
			catch (IllegalArgumentException e) { /* ignore */ }
		}
		// Create context menus
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			this.registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			this.registerForContextMenu(pauseButton);
		}
		if (buttons == null) {
			buttons = (View) findViewById(R.id.buttons);
		}
		if (buttons != null) {
			this.registerForContextMenu(buttons);
		}
		
		// Title index lookup is keyed by the activity class name string given here.
		if (titleId == -1){ 
			titleId = MenuHelper.getThemeId(this, "com.mivorio.dev341420.app596037.Podcast21226");
		}
			
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Build action bar
			final boolean hasHomeButton = true;
			MenuHelper.setupActionBar(actionBar,
				hasHomeButton,
				themeHelper.lookup(
					this,
					"gallery"));
			
			// A negative index means no title was found, so the app name is used instead.
			if (titleId >= 0){ 
				MenuHelper.setActionBarTitle(
						actionBar, 
						MenuHelper.getTitle(this, titleId));
			}
			else {
				MenuHelper.setActionBarTitle(
						actionBar, 
						getString(R.string.app_name));
			}
		}
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadImage(
					backgroundImage,
					getResources(),
					R.drawable.podcast21226_background_image);
		}
		
		final View frosting = (View) findViewById(R.id.background_frosting);
		if (frosting != null) {
			// Applied as a packed ARGB int exactly as given.
			frosting.setBackgroundColor(2134061875);
		}
		
		if (savedInstanceState != null) {
			// A restored index other than -1 is shown by onStart once the playlist is loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}

		// Show the track requested by the intent if none was restored
		if (playlist != null) {
			if (trackIndex == -1) {
				final Intent intent = getIntent();
				if (intent != null) {
					final int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
					
					// Reload the latest playlist
					playlist = Podcast21226_PlaylistManager.getCurrentPlaylist();
					
					showTrack(requestedTrack);
				}
			}
		}

		ActivityTracker.activityCreated(this);
	       
        // Set system volume mode to music
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Builds context menu based on audio cache and audio player state.
	 * Menu items are dynamically generated so they can accurately reflect 
	 * audio player and file cache state.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu contextMenu,
                                    final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
		// Built fresh on each long press, so the items reflect cache and player state at that
		// moment.
		super.onCreateContextMenu(contextMenu, v, menuInfo);
		if (contextMenu != null) {
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			
			if (audioCache != null && playlist != null) {
				final AudioItem audioItem = playlist.getItem(trackIndex);
				final boolean isStreamable = (audioItem != null) &&
					audioItem.isRemote() &&
					!audioCache.isCached(getCurrentUri());
			
				if (isStreamable) {	
					// Show Download menu item if download flag is true and track is not
					// currently in download mode (queued/downloading)
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						// Always build menu with both 'Download and play' and 'Download'
						addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
						addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
					}
						
					// Track is downloading/queued; add "Cancel"
					if (isQueuedOrDownloading(getCurrentUri())) {
						addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
					}
					
					// Do not show 'Stream' for downloaded / streaming / paused files. 
					final boolean isReadyToStream;
					final String fromUri = getCurrentUri();
					if (audioCache != null) {
						final CacheState cacheStatus = audioCache.getStatus(fromUri);
						// 'Stream' is offered unless the track is streaming, downloading,
						// downloaded, playing or paused. Queued tracks can still be streamed.
						isReadyToStream = (cacheStatus != CacheState.STREAMING &&
											cacheStatus != CacheState.DOWNLOADING &&
											cacheStatus != CacheState.DOWNLOADED &&
											cacheStatus != CacheState.PLAYING &&
											cacheStatus != CacheState.PAUSED);
					}
					else {
						isReadyToStream = false;
					}
					if (isReadyToStream) {
						addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
					}
						
					// Playing current track; show 'Pause' on menu	
					if (isPlayingCurrentTrack() && audioService.isPlaying()) {
						addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
					}
					// Stop is offered while playing or paused, but only for this exact track.
					if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
					}
				}
				else {
					if (audioService != null) {
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
						}
						if (isPlayingCurrentTrack() && audioService.isPlaying()) {
							addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
						}
						if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
							addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
						}
					}
					else {
						// No audio service; not playing, so show "Play"
						if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
							addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind only makes sense once the bar has moved past 0.
				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
				}
				// Delete is offered whenever the file is cached, whatever its stream state.
				if (audioCache.isCached(getCurrentUri())) {
					addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}
	
	/**
	 * Creates dialogs by id. 
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
        case DIALOG_APP_RATE:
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
		// Get resource XML
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Get reference to menus that will need early state manipulation
		this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);
        
		// When sharing is off, the share item is removed entirely instead of hidden.
		if (this.shareEnabled) {
			// Set the content to be shared
			final MenuItem shareItemToConfigure = menu.findItem(R.id.share);
			if (shareItemToConfigure != null) {
				ShareActionProvider action = (ShareActionProvider)shareItemToConfigure.getActionProvider();
				if (action != null) {
					// Set share history filename
					action.setShareHistoryFileName("share_history.xml");
	
					String shareText = "";
					final String shareTitle = getTitle().toString();
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							final String title = audioItem.getTitle();
							final String artist = audioItem.getArtist();
							final String album = audioItem.getAlbum();
							final String date = audioItem.getDate();
	
							final boolean hasArtist = (artist != null && artist.length() > 0);
							final boolean hasAlbum = (album != null && album.length() > 0);
							final boolean hasDate = (date != null && date.length() > 0);
							
							// Share text is built as title, then artist and album in parentheses,
							// then a space and the URI. Title "Ep 5", artist "A", album "B" gives
							// "Ep 5 (A, B) <uri>".
							String currentTrack = title;
							if (hasArtist || hasAlbum || hasDate) {
								currentTrack += " (";
								if (hasArtist) {
									currentTrack += artist;
									if (hasAlbum) {
										currentTrack += ", " + album;								
									}
									if (hasDate) {
										final Date releaseDate = DateParser.parse(date);
										if (releaseDate != null) {
											currentTrack += ", " + DateUtils.formatDateTime(
												this,
												releaseDate.getTime(), 
												DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
										}
									}
								}
								else {
									if (hasAlbum) {
										currentTrack += album;
										if (hasDate) {
											final Date releaseDate = DateParser.parse(date);
											if (releaseDate != null) {
												currentTrack += ", " + DateUtils.formatDateTime(
													this,
													releaseDate.getTime(), 
													DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);												
											}
										}								
									}
								}
								if (hasDate && !hasArtist && !hasAlbum) {
									final Date releaseDate = DateParser.parse(date);
									if (releaseDate != null) {
										currentTrack += DateUtils.formatDateTime(
											this,
											releaseDate.getTime(), 
											DateUtils.FORMAT_SHOW_DATE |
											DateUtils.FORMAT_ABBREV_ALL);
									}
								}
								currentTrack += ")";
							}
							currentTrack += " ";
							// Share URI instead of description
							currentTrack += audioItem.getUri();
							
							// Set sharing text
							shareText = currentTrack;
						}
					}
					else {
						// Without a playlist, the activity title is shared instead.
						shareText = shareTitle;
					}
					final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(
							android.content.Intent.EXTRA_TEXT,
							getString(R.string.listening_to, shareText));
					action.setShareIntent(intent);
				}
			}
		}
		else {
			// Remove share menu item
			menu.removeItem(R.id.share);
		}

		MenuHelper.addCommonItems(
				inflater,
				menu,
				true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		// Unlink this activity from background image
		if (backgroundImage != null) {
			// Drawables are dropped so the background image is not held after the activity is
			// destroyed.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Stored so later getIntent calls in onStart see this request, not the original one.
			setIntent(intent);
			Playlist newPlaylist = Podcast21226_PlaylistManager.getCurrentPlaylist();
			if (newPlaylist != null) {
				// A null playlist from the manager keeps the current one.
				playlist = newPlaylist;
			}
			int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
			// -1 means no track was requested, so the shown track stays.
			if (requestedTrack != -1) {
				showTrack(requestedTrack);
			}
		}
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
        
	        case R.id.preferences:
	            // Launch preferences activity
	        	Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
	        	startActivity(preferencesIntent);
	            return true;

	        case R.id.stop:
	        	// Halt playback for current track
	        	if (isCurrentTrackPlaying()) {
	        		final Intent stop = new Intent(
	        				"com.mivorio.dev341420.app596037.audio.action.STOP",
	        				null,
	        				this.getApplicationContext(),
	        				AudioService.class);
	        		startService(stop);
	        	}
	            return true;
	            
			case R.id.download:
				// Queue to download current track. 
	    		if (audioCache != null) {
	    			audioCache.startDownload(getCurrentUri(), false, false);
	    		}
	    		else {
	    			// Start file cache service if not yet running
	         		final Intent download = new Intent(
	        				"com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
	        				null,
	        				this.getApplicationContext(),
	        				AudioCacheService.class);
					download.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
					download.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
		            startService(download);
	    		}
	    		return true;
	    		
	    	case R.id.cancel_download:
	    		if (audioCache != null) {
	    			audioCache.cancelDownload(getCurrentUri());
	    		}
	    		return true;

	        case R.id.goto_current_track:
        		// Show track that is currently playing / paused
        		if (playlist != null) {
	        		final int currentTrack = playlist.getCurrentIndex();
	        		// -1 means the playlist has no current track, so a toast is shown instead.
	        		if (currentTrack != -1) {
	        			showTrack(currentTrack);
	        		}
	        		else {
	        			Toast.makeText(
        					this,
        					R.string.no_current_track,
        					Toast.LENGTH_LONG).show();
	        		}
        		}
        		else {
        			Toast.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
        		}
	        	
	        	return true;
	        case R.id.rewind:
	        	// Rewind to beginning of track
				if (isCurrentTrackPlaying()) {
					// Rewind playback time and set seek bar to 0
					audioService.seekTo(0);
	
					if (audioCache != null && playlist != null) {
						final AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null) {
							audioCache.setProgress(audioItem.getUri(), 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
	        	return true;
			case R.id.delete:
	    		if (audioCache != null) {
	    			audioCache.deleteItem(getCurrentUri());
	    		}
	    		else {
	    			// Start file cache service if not yet running
	           		final Intent download = new Intent(
	        				"com.mivorio.dev341420.app596037.AudioCache.action.DELETE",
	        				null,
	        				this.getApplicationContext(),
	        				AudioCacheService.class);
					download.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUri());
		            startService(download);
	        	}
	    		return true;

	        default:
	        	if (!MenuHelper.handleMenuItem(this, item))  {
	        		return super.onOptionsItemSelected(item);
	        	}
	        	else {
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			// Set visibility for Goto Current Track item based on service and playlist state			
			if (playlist != null && audioService != null) {
				// True when the service uses this playlist, whichever track it is on.
				final boolean isPlaying = 
					playlist.matches(audioService.getPlaylist());
				final int currentTrack = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(
						isPlaying && 
						currentTrack != -1 &&
						currentTrack != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		// All three download items stay hidden unless downloads are enabled, the cache is bound
		// and a playlist exists.
		if (downloadEnabled && audioCache != null && playlist != null) {
			String fromUri = getCurrentUri();
			final AudioItem audioItem = playlist.getItem(trackIndex);
			final boolean isStreamable = (audioItem != null) &&
				audioItem.isRemote() &&
				!audioCache.isCached(fromUri);
		
			if (downloadItem != null) {
				downloadItem.setVisible(isStreamable && 
						isDownloadable(fromUri));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isStreamable && 
						isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null) {
				deleteItem.setVisible((audioItem != null) && audioItem.isRemote() && 
						audioCache.isCached(fromUri));
			}
		}
		else {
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
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Read back under the same key in onCreate.
		bundle.putInt("Track", trackIndex);
	}

	private ServiceConnection audioConnection = new AudioServiceConnection(this);
	private ServiceConnection cacheConnection = new AudioCacheServiceConnection(this);
	
    /**
     * Keeps UI display up to date with current playback time.
     */
	Runnable progressUpdater = new ProgressUpdaterRunnable(this);
	
    /**
     * Loads the playlist, binds the audio and cache services and registers receivers.
     */
	@Override
	protected void onStart() {
		super.onStart();
		
		ActivityTracker.onStart(this);
		
		if (playlist == null) {
			playlist = Podcast21226_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast21226_PlaylistManager.getCurrentPlaylist();
		}
		
		// Show the current or requested track
		if (playlist != null) {
			// A shown or restored index takes priority over the index in the intent.
			if(trackIndex != -1) {				
				showTrack(trackIndex);
			}
			else {
				final Intent intent = getIntent();
				if (intent != null) {
					final int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (requestedTrack != -1) {
						showTrack(requestedTrack);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Connect to audio service (start if necessary)
		if (!audioBound && !audioBinding) {
			audioBinding = true;
		    final Intent startService = new Intent(
		    	"com.mivorio.dev341420.app596037.audio.action.START",
		    	null,
		    	getApplicationContext(),
		    	AudioService.class);
            startService.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
			bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to audio cache service (start if necessary)
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
	    	final Intent startCache = new Intent(
	    			"com.mivorio.dev341420.app596037.AudioCache.action.START",
	    			null,
	    			getApplicationContext(),
	    			AudioCacheService.class);
			bindService(startCache, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for notifications for downloads and audio state change
		if (this.audioServiceReceiver == null) {
		    // Register for notification that player state changed
		    IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
		    filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
		    filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
		    filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    this.audioServiceReceiver = new Podcast21226_Episode$AudioServiceReceiver(this);
		    if (this.audioServiceReceiver != null) {
			    registerReceiver(this.audioServiceReceiver, filter);
		    }
		}
		if (this.fileDownloaderReceiver == null) {
		    // Register for file download notifications
		    IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");
		    filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS");
		    filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
		    filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    this.fileDownloaderReceiver = new Podcast21226_Episode$FileDownloaderReceiver(this);
		    if (this.fileDownloaderReceiver != null) {
			    registerReceiver(this.fileDownloaderReceiver, filter);
		    }
		}
		if (this.cacheReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
	        filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        this.cacheReceiver = new Podcast21226_Episode$AudioCacheServiceReceiver(this);
		    if (this.cacheReceiver != null) {
		    	registerReceiver(this.cacheReceiver, filter);
		    }
		}

    	updateSeekBar();
	}

    private Podcast21226_Episode$AudioCacheServiceReceiver cacheReceiver;
    
    @Override
	protected void onStop() {
		super.onStop();
		
		if (audioCache != null) {
			// Saved on every stop. When the cache is not bound, a SAVE_CACHE intent asks the
			// service to save instead. The file name must match the one checked for LOADED
			// broadcasts.
			audioCache.saveCache("Podcast21226_cache.dat");
		}
		else {
			final Intent saveCache = new Intent(
	                "com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE",
	                null,
	                getApplicationContext(),
	                AudioCacheService.class);
	        saveCache.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", "Podcast21226_cache.dat");
	        startService(saveCache);
		}
		
		// Disconnect if necessary from audio service
		if (audioBound || audioBinding) {
			// Flags are reset along with the reference, so the next onStart binds again.
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		// Disconnect if necessary from audio cache service
		if (cacheBound || cacheBinding) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBinding = false;
			audioCache = null;	
		}
		if (this.audioServiceReceiver != null) {
			unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.fileDownloaderReceiver != null) {
			unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}	
		if (this.cacheReceiver != null) {
			unregisterReceiver(this.cacheReceiver);
			this.cacheReceiver = null;
		}
		// Cached views are dropped and looked up again on the next use.
		this.statusText = null;
		this.seekBar = null;
		
		ActivityTracker.onStop(this);
	}

	/** Static Instance Data */

	private static ThemeHelper themeHelper = new ThemeHelper();

	/*
	 * Other screens use the same class names for their own helpers, so the helpers below are nested
	 * here.
	 */

	/**
	 * Binds the player and reconciles this screen's playlist with the one the player holds.
	 */
	static final class AudioServiceConnection implements ServiceConnection {
		final Podcast21226_Episode episode;

		AudioServiceConnection(Podcast21226_Episode episode) {
			this.episode = episode;
		}

		public final void onServiceConnected(ComponentName className, IBinder service) {
			episode.audioService = (AudioService) ((ServiceBinder) service).getService();
			episode.audioBound = true;
			episode.updateSeekBar();
			Playlist curPlaylist = episode.audioService.getPlaylist();
			if (episode.playlist != null) {
				// A player with no playlist, or one that is idle on another playlist, takes this
				// one. A player on this playlist keeps its own copy, which this screen adopts.
				if ((curPlaylist == null) || (curPlaylist.size() == 0)) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.setPlayerType(2);
				} else if (episode.playlist.matches(curPlaylist)) {
					episode.playlist = curPlaylist;
				} else if ((curPlaylist.getPlayerState() != PlayerState.Preparing)
						&& (curPlaylist.getPlayerState() != PlayerState.Playing)
						&& (curPlaylist.getPlayerState() != PlayerState.Paused)) {
					episode.audioService.setPlaylist(episode.playlist);
					episode.audioService.setPlayerType(2);
				}
				episode.invalidateOptionsMenu();
				// Paused on the shown track: the time display blinks.
				if (episode.audioService.isPaused()
						&& episode.playlist.getCurrentIndex() == episode.trackIndex
						&& AudioItem.isSameItem(episode.playlist.getCurrentItem(),
								episode.audioService.getCurrentItem())) {
					episode.stopFlashing();
				}
			} else if ((curPlaylist != null) && (curPlaylist.size() > 0)
					&& episode.getClass().getName().contains(curPlaylist.getSourceName())) {
				// Without a playlist of its own, the screen shows the player's list when it is
				// this podcast's.
				episode.playlist = curPlaylist;
				episode.showTrack(curPlaylist.getCurrentIndex());
			}
		}

		public final void onServiceDisconnected(ComponentName className) {
			episode.audioBound = false;
			episode.audioService = null;
		}
	}

	/**
	 * Binds the cache service, loads this podcast's cache file and shows the shown track's cache
	 * state and saved position.
	 */
	static final class AudioCacheServiceConnection implements ServiceConnection {
		final Podcast21226_Episode episode;

		AudioCacheServiceConnection(Podcast21226_Episode episode) {
			this.episode = episode;
		}

		public final void onServiceConnected(ComponentName className, IBinder service) {
			episode.audioCache = (AudioCacheService) ((ServiceBinder) service).getService();
			episode.cacheBound = true;
			episode.audioCache.loadCache("Podcast21226_cache.dat");
			if (episode.playlist != null) {
				AudioItem item = episode.playlist.getItem(episode.trackIndex);
				if (item != null) {
					episode.refreshCacheStatus(item.getUri());
					// The saved position is shown unless the player is on this very track.
					if (!(episode.audioService != null
							&& episode.playlist.matches(episode.audioService.getPlaylist())
							&& episode.audioService.getTrackIndex() == episode.trackIndex)) {
						episode.updateProgress(item.getUri());
					}
				}
			}
			episode.updateMenuItems();
		}

		public final void onServiceDisconnected(ComponentName className) {
			episode.cacheBound = false;
			episode.audioCache = null;
		}
	}

	/**
	 * A drag of the seek bar seeks the player when it is on the shown track, and saves the
	 * position in the cache.
	 */
	static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast21226_Episode episode;

		SeekChangeListener(Podcast21226_Episode episode) {
			this.episode = episode;
		}

		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls made from code arrive with fromUser false and are ignored.
			if (fromUser && (episode.audioService != null)) {
				if (episode.playlist != null
						&& episode.playlist.matches(episode.audioService.getPlaylist())
						&& episode.audioService.getTrackIndex() == episode.trackIndex) {
					episode.audioService.seekTo(progress);
				}
				episode.setCurrentTimeText(TimeFormatter.formatMillis(progress));
				if (episode.audioCache != null) {
					episode.audioCache.setProgress(episode.getCurrentUri(), progress);
				}
			}
		}

		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
