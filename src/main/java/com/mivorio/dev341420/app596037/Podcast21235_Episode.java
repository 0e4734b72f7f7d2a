/*
 * Episode detail screen for one track of the current podcast playlist. It shows the track's title,
 * date, artist and description; lets the user play, stream, download, cancel, rewind or delete it;
 * and mirrors playback and download state. onStart binds the audio service and the audio cache
 * service and registers three broadcast receivers, and onStop saves the cache file and undoes all
 * of that. The bound services, the playlist and currentIndex are the shared state that the
 * receivers and menus read. Downloading, deleting and saving the cache fall back to service
 * intents when the cache service is not bound.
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

public class Podcast21235_Episode extends SherlockActivity {

	// context menu item ids
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_CANCEL = 13;
	private static final int CONTEXT_STREAM = 14;
	private static final int CONTEXT_PLAY_POSITION = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DELETE = 19;

	private Podcast21235_Episode$FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * When false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;

	private MenuItem downloadItem;

	private MenuItem deleteItem;

	private MenuItem cancelDownloadItem;

	/**
	 * Passed to bindService in onStart and to unbindService in onStop for the cache service.
	 */
	private ServiceConnection cacheServiceConnection = new CacheServiceConnection2(
        Podcast21235_Episode.this);

	/**
	 * Static, so all instances share it. When false, the context menu offers no download entries
	 * and onPrepareOptionsMenu hides download, cancel and delete.
	 */
	private static boolean downloadsEnabled = true;

	private static ThemeHelper resourceHelper = new ThemeHelper();

	private Podcast21235_Episode$AudioCacheServiceReceiver audioCacheReceiver;

	boolean blinkVisible;

	/**
	 * Set when bindService is called and cleared in onStop, so onStart and startAudioService do
	 * not bind a second time while a bind is pending.
	 */
	private boolean serviceBindRequested;

	private boolean cacheBindRequested;

	/**
	 * updatePlayButtons swaps these two listeners onto the buttons container depending on whether
	 * playback runs.
	 */
	private PlayClickListener5 playClickListener = new PlayClickListener5(this);

	private PauseClickListener4 pauseClickListener = new PauseClickListener4(this);

	private Podcast21235_Episode$AudioServiceReceiver audioServiceReceiver;

	/**
	 * Stays -1 until onCreate looks up the theme id; a negative id makes the action bar show the
	 * app name instead.
	 */
	int titleResId = -1;

	/**
	 * Index of the shown item in playlist, or -1 before any track is shown. It is saved under
	 * "Track" across recreation.
	 */
	int currentIndex = -1;

	Playlist playlist;

	private View buttonsView;

	private ImageButton playButton;

	private TextView totalTimeText;

	private MenuItem goToCurrentTrackItem;

	private ImageButton pauseButton;

	TextView currentTimeText;

	SeekBar seekBar;

	AudioService audioService;

	ProgressBar downloadProgress;

	private ServiceConnection audioServiceConnection = new AudioServiceConnection4(
        Podcast21235_Episode.this);

	boolean serviceBound;

	private ProgressTicker pulseAnimator = new ProgressTicker(
        new PulseCallback(this));

	AudioCacheService audioCache;

	private TextView statusText;

	/**
	 * Mode used by the context menu's Play entry; onStart reloads it from the preferences each
	 * time.
	 */
	PlayMode playbackMode = PlayMode.STREAM;

	private ImageView backgroundImage;

	/**
	 * A Handler created with no arguments uses the looper of the thread that builds the activity,
	 * so the runnables posted here run on that thread.
	 */
	final Handler handler = new Handler();

	boolean cacheBound;

	/**
	 * refreshSeekBar posts this on the seek bar one second later while audio is playing.
	 */
	Runnable progressUpdater = new ProgressRunnable3(this);

	/**
	 * Finds the seek bar on first use and keeps it. onStop clears the field so the next call looks
	 * it up again.
	 */
	final SeekBar getSeekBar(
	) {
		if(seekBar==null)
			seekBar=(SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Returns the cache's status for url, or defaultState when the cache is unbound or reports
	 * NONE. For example, an item with no cache record and a default of PLAYING shows PLAYING.
	 */
	final CacheState resolveStatus(
		String url,
		CacheState defaultState) {

		CacheState cache;
		if(audioCache!=null)
			cache=audioCache.getStatus(url);
		else
			cache=CacheState.NONE;

		return cache==CacheState.NONE?defaultState:cache;
	}

	/**
	 * Fills every view for the item at position and makes it current; an index with no item leaves
	 * the screen and currentIndex unchanged. After the text, it restores the status and saved
	 * position from the cache, sets the duration and refreshes the menus. When the service is on
	 * this track, it also matches the buttons and status to the player state.
	 */
	private void showTrack(int position) {
		if(playlist!=null){
			AudioItem item =playlist.getItem(position);
			if(item==null)
				return;

			// currentIndex is set before getCurrentItemUrl and the menu updates below run, because
			// they read it.
			currentIndex=position;
			String title = item.getTitle();
			String description = item.getDescription();
			String date ="";

			// A parseable date is shown relative to now, abbreviated, at minute resolution; a date
			// that does not parse is shown as its stored text.
			if(item.getDate()!=null&&item.getDate().length()>0){
				Date parsedDate = DateParser.parse(item.getDate());
				Date now = new Date();
				if(parsedDate!=null)
					date=(DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),now.getTime(),DateUtils.MINUTE_IN_MILLIS,DateUtils.FORMAT_ABBREV_RELATIVE|DateUtils.FORMAT_ABBREV_MONTH)).toString();
				else
					date=item.getDate();
			}

			View view = null;
			TextView textView=(TextView)findViewById(R.id.title_text);
			if(textView!=null)
				textView.setText(title);

			textView=(TextView)findViewById(R.id.track_text);
			// The position is shown 1-based: currentIndex 0 in a playlist of 5 fills x_of_y with 1
			// and 5.
			if(currentIndex!=-1&&playlist!=null){
				String trackText =getString(R.string.x_of_y,currentIndex + 1,playlist.size());
				if(textView!=null){
					textView.setText(trackText);
					textView.setVisibility(View.VISIBLE);
				}
			} else if(textView!=null)
				textView.setVisibility(View.GONE);

			textView=(TextView)findViewById(R.id.date_text);
			if(date!=null&&date.length()>0) {
				if(textView!=null){
					textView.setText(date);
					textView.setVisibility(View.VISIBLE);
				}
			} else if(textView!=null)
				textView.setVisibility(View.GONE);

			textView=(TextView)findViewById(R.id.description_text);
			if(textView!=null&&description!=null)
				textView.setText(description);
			else if(textView!=null)
				textView.setText(getString(R.string.no_description));

			String artist = item.getArtist();
			TextView textArtistHeading = (TextView)findViewById(R.id.artist_heading);
			view=(View)findViewById(R.id.artist_line);
			textView=(TextView)findViewById(R.id.artist_text);
			// An empty artist hides the heading, the divider line and the text together.
			if(artist.length()>0){
				if(textArtistHeading!=null)
					textArtistHeading.setVisibility(View.VISIBLE);
				if(view!=null)
					view.setVisibility(View.VISIBLE);
				if(textView!=null){
					textView.setText(artist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if(textArtistHeading!=null)
					textArtistHeading.setVisibility(View.GONE);
				if(view!=null)
					view.setVisibility(View.GONE);
				if(textView!=null)
					textView.setVisibility(View.GONE);
			}

			refreshStatus(item.getUri());
			updateProgressFromCache(item.getUri());

			int duration = item.getDuration();
			// Duration is in seconds but the seek bar works in milliseconds, so 90 s sets a
			// maximum of 90000. A zero duration leaves the previous total and maximum in place.
			if(duration>0){
				String timeStr = TimeFormatter.formatSeconds(item.getDuration());
				setTotalTime(timeStr);
				if(getSeekBar()!=null)
					seekBar.setMax(item.getDuration()*1000);
			}

			updateGotoMenuItem();

			updateMenuItems();

			// This applies only when the service plays this exact index; the branches match
			// applyPlayerState once the buttons are set.
			if(audioService!=null&&isCurrentTrackActive()){
				updatePlayButtons(audioService.isPlaying());

				PlayerState playerState = audioService.getState();
				if(playerState==PlayerState.Playing){
					refreshSeekBar();
					startPulse();
					showStatus(resolveStatus(getCurrentItemUrl(),CacheState.PLAYING));
				}
				else if(playerState==PlayerState.Paused){
					pausePulse();
					showStatus(CacheState.PAUSED);
				}
				else if(playerState==PlayerState.Stopped){
					resetProgress();
					startPulse();
					showStatus(resolveStatus(getCurrentItemUrl(),CacheState.STOPPED));
				}
				else if(playerState==PlayerState.Preparing){
					startPulse();
					if(playlist!=null){
						AudioItem currentItem = playlist.getItem(currentIndex);
						// The buffering text appears only for remote items with no cached copy.
						if(currentItem!=null&&currentItem.isRemote()&&(audioCache==null||!audioCache.isCached(currentItem.getUri())))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}

			String podcastLabel = "Podcast (" + MenuHelper.getTitle(this,titleResId)+")" ;
		}
	}

	/**
	 * The intent is always delivered with startService. The service is bound only if not yet
	 * bound; otherwise the seek bar is refreshed from the bound service at once.
	 */
	private void startAudioService(
		Intent intent) {
		startService(intent);
		if(!serviceBound){
			serviceBindRequested=true;
			bindService(intent,audioServiceConnection,Context.BIND_AUTO_CREATE);
		} else
			refreshSeekBar();
	}

	/**
	 * Ids already present are skipped, so the context menu never gets the same entry twice.
	 */
	private static void addMenuItem(
		ContextMenu menu,
		int id,
		int strId) {

		if(menu.findItem(id)==null)
			menu.add(0,id,0,strId);
	}

	/**
	 * These static forwarders let the separate receiver classes reach the activity's private
	 * methods.
	 */
	static void selectTrack(Podcast21235_Episode episode, int index) {
		episode.showTrack(index);
	}

	/**
	 * Finds the bar on first use. The bar stays visible while progress is below max and hides when
	 * they meet, for example at 100 of 100.
	 */
	static void setDownloadProgress(Podcast21235_Episode episode, int progress, int max) {
		if(episode.downloadProgress==null)
			episode.downloadProgress=(ProgressBar)episode.findViewById(R.id.download_progress);

		if(episode.downloadProgress!=null){
			episode.downloadProgress.setMax(max);
			episode.downloadProgress.setProgress(progress);
			episode.downloadProgress.setVisibility(progress<max?View.VISIBLE:View.GONE);
		}
	}

	static void requestAudioService(Podcast21235_Episode episode, Intent intent) {
		episode.startAudioService(intent);
	}

	/**
	 * Playing refreshes the seek bar and shows the cache status, or PLAYING; Paused shows PAUSED;
	 * Stopped resets the position to zero; Preparing may show buffering. Any other state only
	 * updates the buttons.
	 */
	static void applyPlayerState(Podcast21235_Episode episode, PlayerState playerState) {
		episode.updatePlayButtons(playerState==PlayerState.Playing);

		if(playerState==PlayerState.Playing){
			episode.refreshSeekBar();
			episode.startPulse();
			episode.showStatus(episode.resolveStatus(episode.getCurrentItemUrl(),CacheState.PLAYING));
		}
		else if(playerState==PlayerState.Paused){
			episode.pausePulse();
			episode.showStatus(CacheState.PAUSED);
		}
		else if(playerState==PlayerState.Stopped){
			episode.resetProgress();
			episode.startPulse();
			episode.showStatus(episode.resolveStatus(episode.getCurrentItemUrl(),CacheState.STOPPED));
		}
		else if(playerState==PlayerState.Preparing){
			episode.startPulse();
			if(episode.playlist!=null){
				AudioItem item = episode.playlist.getItem(episode.currentIndex);
				if(item!=null&&item.isRemote()&&(episode.audioCache==null||!episode.audioCache.isCached(item.getUri())))
					episode.setStatusMessage(episode.getString(R.string.buffering));
			}
		}
	}

	static void displayStatus(Podcast21235_Episode episode, CacheState state) {
		episode.showStatus(state);
	}

	static void beginPlayback(Podcast21235_Episode episode, PlayMode mode) {
		episode.startPlayback(mode);
	}

	/**
	 * Needs a url, a bound cache and a playlist. With a bound service reporting a position other
	 * than -1, the state is stored together with that position; otherwise the state is stored
	 * alone.
	 */
	static void storeCacheStatus(Podcast21235_Episode episode, String url, CacheState state) {
		if(url!=null&&episode.audioCache!=null&&episode.playlist!=null) {
			int position;
			if(episode.audioService!=null)
				position=episode.audioService.getPosition();
			else
				position=-1;

			if(position!=-1)
				episode.audioCache.setProgressAndStatus(url,position,state);
			else
				episode.audioCache.setStatus(url,state);
		}
	}

	/**
	 * STOPPED and READY clear the status line rather than showing a label.
	 */
	private void showStatus(
		CacheState state) {

		if(statusText==null)
			statusText=(TextView)findViewById(R.id.status_text);

		if(statusText!=null){
			if(state==CacheState.STOPPED||state==CacheState.READY)
				statusText.setText("");
			else
				statusText.setText(state.getLabel(this));
		}
	}

	/**
	 * Tries each option in this order. Local or remote items play directly. Remote items play from
	 * the cache when cached, stream when mode is STREAM or they are stream-only, and otherwise
	 * start a download. An invalid index does nothing.
	 */
	private void startPlayback(
		PlayMode mode) {

		// With a bound service, the playlist, player type and autoplay are set before any play
		// intent; without one, the intent alone carries the index and player type.
		if(playlist!=null&&playlist.isValidIndex(currentIndex)){
			if(audioService!=null){
				audioService.setPlaylist(playlist);
				audioService.setPlayerType(2);
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(currentIndex);
			if(item!=null){
				int pos;
				// Local files and assets need no cache, so they play straight from the seek bar
				// position.
				if(item.isLocal()||item.isAsset()){
					Intent playIntent = new Intent(
						"com.mivorio.dev341420.app596037.audio.action.PLAY",
						null,
						getApplicationContext(),
						AudioService.class);

					playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",currentIndex);
					playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",2);

					// Playback starts at the seek bar position, and the same value is written to
					// the cache as the saved position.
					pos=getSeekProgress();
					playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO",pos);
					if(audioCache!=null)
						audioCache.setProgress(item.getUri(),pos);

					showStatus(CacheState.PLAYING);
					startAudioService(playIntent);
				}
				else if(item.isRemote()){
					if(audioCache!=null){
						if(audioCache.isCached(item.getUri())){
							Intent playIntent = new Intent(
								"com.mivorio.dev341420.app596037.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);

							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",currentIndex);
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",2);

							pos=getSeekProgress();
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO",pos);

							audioCache.setProgress(item.getUri(),pos);

							// If the bound service is already streaming this track, the label
							// stays STREAMING even though a cached copy now exists.
							if(audioService!=null&&isCurrentTrack(audioService.getCurrentItem().getUri())&&audioService.isStreaming())
								showStatus(CacheState.STREAMING);
							else
								showStatus(CacheState.PLAYING);

							startAudioService(playIntent);
						} else if(mode==PlayMode.STREAM||item.isStreamOnly()){
							Intent playIntent = new Intent(
								"com.mivorio.dev341420.app596037.audio.action.PLAY",
								null,
								getApplicationContext(),
								AudioService.class);

							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",currentIndex);
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",2);

							pos=getSeekProgress();
							playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO",pos);
							audioCache.setProgress(item.getUri(),pos);

							// This mirrors the cached case: the label reads PLAYING only when the
							// service already plays this track from a local file.
							if(audioService!=null&&isCurrentTrack(audioService.getCurrentItem().getUri())&&audioService.isPlayingLocalFile())
								showStatus(CacheState.PLAYING);
							else
								showStatus(CacheState.STREAMING);

							startAudioService(playIntent);
						} else if(isDownloadable(item.getUri())){
							String fromUri = item.getUri();
							if(fromUri!=null&&fromUri.length() > 0){
								boolean storageAvailable = StorageChecker.isExternalStorageAvailable();
								if(storageAvailable){
									// The seek position is saved before the download starts. The
									// third argument true asks for autoplay, the same flag the
									// download-and-play entry passes.
									audioCache.setProgress(item.getUri(),getSeekProgress());
									if(!audioCache.startDownload(fromUri,false,true))
										Toast.makeText(
											Podcast21235_Episode.this,
											R.string.error_unable_to_start_download,
											Toast.LENGTH_LONG).
										show();

								} else
									Toast.makeText(
										Podcast21235_Episode.this,
										R.string.error_external_storage_not_available,
										Toast.LENGTH_LONG).
									show();
							}
						}
					} else
						Toast.makeText(
							Podcast21235_Episode.this,
							R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).
						show();
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points taps on the buttons container at the
	 * matching listener: pause while playing, play otherwise.
	 */
	private void updatePlayButtons(
		boolean isPlaying) {

		if(playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);

		if(pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);

		if(buttonsView==null)
			buttonsView=(View)findViewById(R.id.buttons);

		if(buttonsView!=null) {
			if(isPlaying)
				buttonsView.setOnClickListener(pauseClickListener);
			else
				buttonsView.setOnClickListener(playClickListener);
		}

		if(playButton!=null)
			playButton.setVisibility(isPlaying?View.GONE :View.VISIBLE);

		if(pauseButton!=null)
			pauseButton.setVisibility(isPlaying?View.VISIBLE :View.GONE);
	}

	/**
	 * Returns false without a cache. Any state other than QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING allows a new download, so CANCELLED or ERROR let the user try again.
	 */
	private boolean isDownloadable(
		String url) {

		boolean loadable = false;
		if(audioCache!=null) {
			CacheState cache = audioCache.getStatus(url);
			loadable=cache!=CacheState.QUEUED&&cache!=CacheState.DOWNLOADING&&cache!=CacheState.DOWNLOADED&&cache!=CacheState.PLAYING;
		}

		return loadable;
	}

	/**
	 * True when the service's URL is anywhere in the playlist, even if it is not the shown track;
	 * isCurrentTrackActive also checks the index.
	 */
	private boolean isCurrentTrackPlaying(
	) {
		boolean isPlaying =false;

		if(audioService!=null&&playlist!=null)
			isPlaying=playlist.containsUrl(audioService.getCurrentUrl());

		return isPlaying;
	}

	private boolean isDownloadingOrQueued(
		String url) {

		boolean isDownloading = false;

		if(audioCache!=null) {
			CacheState cache = audioCache.getStatus(url);
			isDownloading=cache==CacheState.QUEUED||cache==CacheState.DOWNLOADING;
		}

		return isDownloading;
	}

	static void hideDownloadProgress(Podcast21235_Episode episode) {
		if(episode.downloadProgress==null)
			episode.downloadProgress=(ProgressBar)episode.findViewById(R.id.download_progress);

		if(episode.downloadProgress!=null)
			episode.downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Stricter than isCurrentTrackPlaying: the service's track index must also equal currentIndex.
	 */
	private boolean isCurrentTrackActive(
	) {
		boolean active;

		if(audioService!=null&&playlist!=null&&(playlist.containsUrl(audioService.getCurrentUrl())&&audioService.getTrackIndex()==currentIndex))
			active=true;
		else
			active=false;

		return active;
	}

	/**
	 * A null or empty URL never matches.
	 */
	final boolean isCurrentTrack(String url) {
		return url!=null&&url.length()>0&&url.equals(getCurrentItemUrl());
	}

	final void pausePlayback(
	) {
		// This uses the same test as isCurrentTrackActive. PAUSED is stored in the cache before
		// the pause intent is sent.
		boolean playingCurrent =(audioService!=null&&(playlist!=null&&playlist.containsUrl(audioService.getCurrentUrl()))&&audioService.getTrackIndex()==currentIndex);
		if(playingCurrent) {
			if(audioCache!=null)
				audioCache.setStatus(getCurrentItemUrl(),CacheState.PAUSED);

			Intent intent = new Intent(
				"com.mivorio.dev341420.app596037.audio.action.PAUSE",
				null,
				getApplicationContext(),
				AudioService.class);

			startService(intent);
		}
	}

	final void setStatusMessage(
		String message) {

		if(statusText==null)
			statusText=(TextView)findViewById(R.id.status_text);

		if(statusText!=null)
			statusText.setText(message);
	}

	/**
	 * Seek bar position in milliseconds, or 0 when the view cannot be found.
	 */
	private int getSeekProgress(
	) {
		int progress ;

		if(getSeekBar()!=null)
			progress=seekBar.getProgress();
		else
			progress=0;

		return progress;
	}

	/**
	 * Shows the raw cache status with no default, and does nothing while the cache is unbound.
	 */
	final void refreshStatus(
		String url) {

		if(audioCache!=null)
			showStatus(audioCache.getStatus(url));
	}

	/**
	 * Returns an empty string when there is no playlist or no item at currentIndex.
	 */
	final String getCurrentItemUrl(
	) {
		String url = "";

		if(playlist!=null&&playlist.getItem(currentIndex)!=null)
			url=playlist.getItem(currentIndex).getUri();

		return url;
	}

	/**
	 * Only a positive saved position moves the seek bar; 0 leaves the bar and time as they are.
	 */
	final void updateProgressFromCache(
		String url) {

		if(audioCache!=null){
			int pos = audioCache.getProgress(url);
			if(pos>0&&getSeekBar()!=null){
				seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
		}
	}

	/**
	 * The item is visible only while the service plays a playlist track and either there is no
	 * playlist or its current index differs from the shown one. The menu is invalidated only when
	 * visibility actually changes.
	 */
	final void updateGotoMenuItem(
	) {

		if(goToCurrentTrackItem!=null){
			boolean visible = goToCurrentTrackItem.isVisible();
			boolean enable = audioService!=null&&currentIndex!=-1&&(isCurrentTrackPlaying()&&(playlist==null||playlist.getCurrentIndex()!=currentIndex));
			if(visible!=enable){
				goToCurrentTrackItem.setVisible(enable);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String time) {

		if(totalTimeText==null)
			totalTimeText=(TextView)findViewById(R.id.time_total);

		if(totalTimeText!=null)
			totalTimeText.setText(time);
	}

	/**
	 * Download shows for remote uncached items that may start a download, cancel only while
	 * DOWNLOADING, and delete for remote cached items. Without a cache or playlist all three hide.
	 * invalidateOptionsMenu runs at most once, and only if some visibility changed.
	 */
	final void updateMenuItems(
	) {

		boolean changed = false;
		if(audioCache!=null&&playlist!=null){
			boolean visible;
			boolean show;
			boolean downloadable;
			String url = getCurrentItemUrl();
			AudioItem item = playlist.getItem(currentIndex);
			// Download and cancel apply only to remote items that are not yet cached.
			if(item!=null&&item.isRemote()&&!audioCache.isCached(url))
				downloadable=true;
			else
				downloadable=false;

			if(downloadItem!=null){
				visible=downloadItem.isVisible();
				show=downloadable&&isDownloadable(url);

				if(visible!=show){
					downloadItem.setVisible(show);
					changed=true;
				}
			}

			if(cancelDownloadItem!=null){
				visible=cancelDownloadItem.isVisible();
				show=downloadable&&audioCache!=null&&(audioCache.getStatus(url)==CacheState.DOWNLOADING);

				if(visible!=show){
					cancelDownloadItem.setVisible(show);
					changed=true;
				}
			}

			if(deleteItem!=null){
				visible=deleteItem.isVisible();
				show=item!=null&&item.isRemote()&&audioCache.isCached(getCurrentItemUrl());

				if(visible!=show){
					deleteItem.setVisible(show);
					changed=true;
				}
			}
		} else {
			if(downloadItem!=null&&downloadItem.isVisible()){
				downloadItem.setVisible(false);
				changed=true;
			}

			if(cancelDownloadItem!=null&&cancelDownloadItem.isVisible()){
				cancelDownloadItem.setVisible(false);
				changed=true;
			}

			if(deleteItem!=null&&deleteItem.isVisible()){
				deleteItem.setVisible(false);
				changed=true;
			}
		}

		if(changed)
			invalidateOptionsMenu();
	}

	final void setCurrentTime(String time) {

		if(currentTimeText==null)
			currentTimeText=(TextView)findViewById(R.id.time_current);

		if(currentTimeText!=null)
			currentTimeText.setText(time);
	}

	/**
	 * Puts the seek bar at zero and the time at 0:00, but leaves the maximum and total time alone.
	 */
	final void resetProgress(
	) {

		if(seekBar==null)
			seekBar=(SeekBar)findViewById(R.id.seekbar);

		if(seekBar!=null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Looks the seek bar up again on every call. When the service has prepared this exact track,
	 * the maximum, position and total come from the service, and the updater is scheduled if audio
	 * is playing. Otherwise the position saved in the cache is shown.
	 */
	final void refreshSeekBar(
	) {

		seekBar=(SeekBar)findViewById(R.id.seekbar);
		if(seekBar!=null&&audioService!=null){
			boolean isPlaying = true;
			boolean playingCurrentTrack =(playlist!=null&&playlist.containsUrl(audioService.getCurrentUrl())&&audioService.getTrackIndex()==currentIndex);
			if(audioService.isPrepared()&&playingCurrentTrack){
				seekBar.setMax(audioService.getDuration());
				int pos = audioService.getPosition();
				if(pos>0){
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.formatMillis(pos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int i = audioService.getDuration();
				if(i > 0)
					setTotalTime(TimeFormatter.formatMillis(i));
				else
					setTotalTime("0:00");

				if(audioService.isPlaying())
					seekBar.postDelayed(progressUpdater,1000L);
			} else {
				AudioItem item = null;
				if(playlist!=null)
					item=playlist.getItem(currentIndex);

				if(audioCache!=null&&item!=null) {
					int pos = audioCache.getProgress(item.getUri());
					if(pos>0){
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else
					seekBar.setProgress(0);
			}

			// Setting a new listener replaces the previous one, so repeated refreshes do not stack
			// listeners.
			seekBar.setOnSeekBarChangeListener(new SeekChangeListener(this));
			// The buttons show pause only while the service is playing this exact track.
			if(!audioService.isPlaying()||!playingCurrentTrack)
				isPlaying=false;

			updatePlayButtons(isPlaying);
		}
	}

	final void pausePulse(
	) {

		if(pulseAnimator!=null)
			pulseAnimator.start();
	}

	final void startPulse(
	) {

		if(pulseAnimator!=null&&currentTimeText!=null){
			pulseAnimator.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	static void resetPlayButtons(Podcast21235_Episode episode) {
		episode.updatePlayButtons(false);
	}

	@Override
	public void onBackPressed(
	) {
		ActivityTracker.onBackPressed(this);
		finish();
	}

	@Override
	public boolean onContextItemSelected(
		android.view.MenuItem item) {

		boolean selected =true;

		// Ids 11 to 19 are the entries added in onCreateContextMenu.
		switch(item.getItemId()){

			case CONTEXT_PLAY_POSITION:
				startPlayback(playbackMode);
				break;
			// With the cache bound the call goes straight to it; otherwise a DOWNLOAD intent
			// carries the URL and autoplay flag to the cache service.
			case CONTEXT_DOWNLOAD_AND_PLAY: {
					boolean autoPlay = true;
					if(audioCache!=null){
						audioCache.startDownload(getCurrentItemUrl(),false,autoPlay);
					} else {
						Intent downloadIntent = new Intent(
							"com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);

						downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",getCurrentItemUrl());
						downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY",autoPlay);

						startService(downloadIntent);
					}
				}

				break;
			case CONTEXT_DOWNLOAD: {
					boolean autoPlay = false;
					if(audioCache!=null){
						audioCache.startDownload(getCurrentItemUrl(),false,autoPlay);
					} else {
						Intent downloadIntent = new Intent(
							"com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);

						downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",getCurrentItemUrl());
						downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY",autoPlay);

						startService(downloadIntent);
					}
				}

				break;
			case CONTEXT_STREAM:
				startPlayback(PlayMode.STREAM);
				break;
			case CONTEXT_PAUSE:
				if(isCurrentTrackActive())
					pausePlayback();

				break;
			case CONTEXT_CANCEL:
				if(audioCache!=null)
					audioCache.cancelDownload(getCurrentItemUrl());

				break;
			case CONTEXT_STOP:
				if(isCurrentTrackPlaying()){
					Intent stopIntent = new Intent(
						"com.mivorio.dev341420.app596037.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class);

					startService(stopIntent);
				}
				break;
			case CONTEXT_REWIND:
				if(isCurrentTrackPlaying()){
					// audioService is not null here, because isCurrentTrackPlaying returns false
					// without it.
					audioService.seekTo(0);
					if(audioCache!=null&&playlist!=null){
						// The cache position is reset for the playlist's current item, the one the
						// service plays, which may differ from the shown item. The seek bar resets
						// only when the two are the same.
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem!=null)
							audioCache.setProgress(currentItem.getUri(),0);
					}

					if(getSeekBar()!=null&&isCurrentTrackActive()){
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case CONTEXT_DELETE: {
					String fromUri = getCurrentItemUrl();
					if(audioCache!=null)
						audioCache.deleteItem(fromUri);
					else {
						Intent deleteIntent = new Intent(
							"com.mivorio.dev341420.app596037.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);

						deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",fromUri);

						startService(deleteIntent);
					}
				}

				break;
			default:
				selected=super.onContextItemSelected(item);
				break;
		}

		return selected;
	}

	@Override
	public void onCreate(
		Bundle savedInstanceState) {
		int i;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast21235);

		TextView statusView=(TextView)findViewById(R.id.status_text);
		if(statusView!=null){
			try {
				statusView.setTextColor(Color.parseColor("#4f4f4f"));
			}
			catch(IllegalArgumentException iaEx) {
				// keep the default text colour
			}
		}

		if(playButton==null)
			playButton=(ImageButton)findViewById(R.id.play);

		if(playButton!=null) {
			playButton.setOnClickListener(playClickListener);
			// A long press on play, pause or the button area opens the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if(pauseButton==null)
			pauseButton=(ImageButton)findViewById(R.id.pause);

		if(pauseButton!=null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if(buttonsView==null)
			buttonsView=(View)findViewById(R.id.buttons);

		if(buttonsView!=null)
			registerForContextMenu(buttonsView);

		// The theme id is looked up once; a value other than -1, for example one kept in the
		// field, is not replaced.
		if(titleResId==-1)
			titleResId=MenuHelper.getThemeId(this,"com.mivorio.dev341420.app596037.Podcast21235");

		ActionBar actionBar = getSupportActionBar();
		if(actionBar!=null) {
			MenuHelper.setupActionBar(actionBar,true,resourceHelper.lookup(this,"gallery"));

			if(titleResId>=0) {
				String title = MenuHelper.getTitle(this,titleResId);
				MenuHelper.setActionBarTitle(actionBar,title);
			} else {
				String appName = getString(R.string.app_name);
				MenuHelper.setActionBarTitle(actionBar,appName);
			}
		}

		backgroundImage=(ImageView)findViewById(R.id.background_image);
		if(backgroundImage!=null)
			ImageHelper.loadImage(backgroundImage,getResources(),R.drawable.podcast21235_background_image);

		// The saved "Track" index is restored first. The intent's TRACK_INDEX is read only when a
		// playlist is already set and no index was restored.
		if(savedInstanceState!=null) {
			currentIndex=savedInstanceState.getInt("Track");
			if(playlist!=null&&currentIndex!=-1)
				showTrack(currentIndex);
		}
		if(playlist!=null&&currentIndex==-1) {
			Intent intent = getIntent();
			if(intent!=null) {
				i=intent.getIntExtra("TRACK_INDEX",-1);
				playlist=Podcast21235_PlaylistManager.getCurrentPlaylist();
				showTrack(i);
			}
		}

		ActivityTracker.activityCreated(this);

		// The hardware volume keys adjust music volume while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(
		ContextMenu menu, View v,
		ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu,v,menuInfo);

		if(menu!=null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
			// Remote uncached items get the download, cancel and stream entries; other items get
			// Play unless this track is playing. Rewind is added when the seek bar is past zero,
			// and delete when the item is cached.
			if(audioCache!=null&&playlist!=null) {
				AudioItem item = playlist.getItem(currentIndex);
				if(item!=null&&item.isRemote()&&!audioCache.isCached(getCurrentItemUrl())) {
					if(downloadsEnabled&&isDownloadable(getCurrentItemUrl())) {
						addMenuItem(menu,CONTEXT_DOWNLOAD_AND_PLAY,R.string.audio_context_menu_download_and_play);
						addMenuItem(menu,CONTEXT_DOWNLOAD,R.string.audio_context_menu_download);
					}

					if(isDownloadingOrQueued(getCurrentItemUrl()))
						addMenuItem(menu,CONTEXT_CANCEL,R.string.audio_context_menu_cancel_download);

					String fromUri = getCurrentItemUrl();
					boolean suppressed = true;
					if(audioCache!=null) {
						CacheState cache = audioCache.getStatus(fromUri);
						// Stream is left out while the item is streaming, downloading, downloaded,
						// playing or paused.
						if(cache==CacheState.STREAMING||cache==CacheState.DOWNLOADING||cache==CacheState.DOWNLOADED||cache==CacheState.PLAYING||cache==CacheState.PAUSED)
							suppressed=true;
						else
							suppressed=false;
					}

					if(!suppressed)
						addMenuItem(menu,CONTEXT_STREAM,R.string.audio_context_menu_stream);

					// isCurrentTrackActive is false without a service, so isPlaying is never
					// called on null.
					if(isCurrentTrackActive()&&audioService.isPlaying())
						addMenuItem(menu,CONTEXT_PAUSE,R.string.audio_context_menu_pause);

					if(isCurrentTrackActive()&&(audioService.isPlaying()||audioService.isPaused()))
						addMenuItem(menu,CONTEXT_STOP,R.string.audio_context_menu_stop);

				} else if(audioService!=null) {
					if(!isCurrentTrackActive()||!audioService.isPlaying())
						addMenuItem(menu,CONTEXT_PLAY_POSITION,R.string.audio_context_menu_play);

					if(isCurrentTrackActive()&&audioService.isPlaying())
						addMenuItem(menu,CONTEXT_PAUSE,R.string.audio_context_menu_pause);

					if(isCurrentTrackActive()&&(audioService.isPlaying()||audioService.isPaused()))
						addMenuItem(menu,CONTEXT_STOP,R.string.audio_context_menu_stop);

				} else if(!isCurrentTrackActive()||!audioService.isPlaying())
					addMenuItem(menu,CONTEXT_PLAY_POSITION,R.string.audio_context_menu_play);

				if(seekBar!=null&&seekBar.getProgress() > 0)
					addMenuItem(menu,CONTEXT_REWIND,R.string.audio_context_menu_rewind);

				if(audioCache.isCached(getCurrentItemUrl()))
					addMenuItem(menu,CONTEXT_DELETE,R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(
		int id) {
		Dialog dialog;
		switch(id){
			// Dialog id 0 comes from DialogFactory; other ids go to the superclass.
			case 0:
				dialog=DialogFactory.createDialog(this);
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(
		Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(
			R.menu.podcast_episode_options_menu,
			menu);

		// These items are kept for updateMenuItems and updateGotoMenuItem. They stay null until
		// the menu is first created, and those methods skip null items.
		goToCurrentTrackItem=menu.findItem(R.id.goto_current_track);
		downloadItem=menu.findItem(R.id.download);
		cancelDownloadItem=menu.findItem(R.id.cancel_download);
		deleteItem=menu.findItem(R.id.delete);

		if(shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem!=null) {
				ShareActionProvider mShareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if(mShareActionProvider!=null) {
					mShareActionProvider.setShareHistoryFileName("share_history.xml");
					String subject = "";
					String name;
					String title = getTitle().toString();

					if(playlist!=null) {
						AudioItem item = playlist.getItem(currentIndex);
						if(item!=null) {
							name=item.getTitle();
							String author = item.getArtist();
							String album = item.getAlbum();
							String date = item.getDate();

							boolean hasAuthor = author!=null&&author.length() > 0;
							boolean hasAlbum = album!=null&&album.length() > 0;
							boolean hasDate = date!=null&&date.length() > 0;

							// Builds "title (author, album, date)" from whichever parts exist. For
							// example, an author and album with no date give "Title (Author,
							// Album)". The date is added only if it parses.
							if(hasAuthor||hasAlbum||hasDate){
								name=name+" (";
								if(hasAuthor){
									name=name+author;
									if(hasAlbum)
										name=name+", "+album;

									if(hasDate){
										Date albumDate = DateParser.parse(date);
										if(albumDate!=null)
											name=name+", "+DateUtils.formatDateTime(this,albumDate.getTime(),DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if(hasAlbum){
									name=name+album;
									if(hasDate){
										Date albumDate = DateParser.parse(date);
										if(albumDate!=null)
											name=name+", "+DateUtils.formatDateTime(this,albumDate.getTime(),DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
									}
								} else if(hasDate){
									Date albumDate = DateParser.parse(date);
									if(albumDate!=null)
										name=name+DateUtils.formatDateTime(this,albumDate.getTime(),DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
								}

								name=name+")";
							}
							// The shared text is the name followed by the item's URI; with no
							// playlist it is the activity title.
							subject=name+" "+item.getUri();
						}
					} else
						subject=title;

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT,getString(R.string.listening_to,subject));
					mShareActionProvider.setShareIntent(intent);
				}
			}
		} else
			menu.removeItem(R.id.share);

		MenuHelper.addCommonItems(
			inflater,
			menu,
			true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy(
	) {
		// The drawables are cleared and the field nulled so the view no longer holds the
		// background image.
		ActivityTracker.onDestroy(this);

		super.onDestroy();

		if(backgroundImage!=null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage=null;
		}
	}

	@Override
	protected void onNewIntent(
		Intent intent) {

		int i ;
		if(intent!=null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see this intent.
			// Only a non-null playlist replaces the current one, and an index of -1 keeps the
			// shown track.
			setIntent(intent);
			Playlist p=Podcast21235_PlaylistManager.getCurrentPlaylist();
			if(p!=null)
				playlist=p;

			i=intent.getIntExtra("TRACK_INDEX",-1);
			if(i!=-1)
				showTrack(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(
		MenuItem item) {

		boolean selected =true;

		switch(item.getItemId()){

			case R.id.download:
				if(audioCache!=null){
					// A plain download: the third argument false means no autoplay.
					audioCache.startDownload(getCurrentItemUrl(),false,false);
				} else {
					Intent downloadIntent = new Intent(
						"com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD",
						null,
						getApplicationContext(),
						AudioCacheService.class);

					downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",getCurrentItemUrl());
					downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY",false);

					startService(downloadIntent);
				}

				break;
			case R.id.cancel_download:
				if(audioCache!=null)
					audioCache.cancelDownload(getCurrentItemUrl());

				break;
			case R.id.goto_current_track:
				if(playlist!=null){
					// Jumps to the playlist's current index; -1 means no track is current, and a
					// toast says so.
					int i =playlist.getCurrentIndex();
					if(i!=-1)
						showTrack(i);
					else
						Toast.makeText(this,R.string.no_current_track,Toast.LENGTH_LONG).show();

				} else
					Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();

				break;

			case R.id.stop:
				if(isCurrentTrackPlaying())
					startService(new Intent(
						"com.mivorio.dev341420.app596037.audio.action.STOP",
						null,
						getApplicationContext(),
						AudioService.class));

				break;
			case R.id.rewind:
				if(isCurrentTrackPlaying()){
					audioService.seekTo(0);
					if(audioCache!=null&&playlist!=null){
						AudioItem currentItem = playlist.getCurrentItem();
						if(currentItem!=null)
							audioCache.setProgress(currentItem.getUri(),0);
					}

					if(getSeekBar()!=null&&isCurrentTrackActive()){
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case R.id.delete: {
					String fromUri = getCurrentItemUrl();
					if(audioCache!=null)
						audioCache.deleteItem(fromUri);
					else {
						Intent deleteIntent = new Intent(
							"com.mivorio.dev341420.app596037.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);

						deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI",fromUri);

						startService(deleteIntent);
					}
				}

				break;
			case R.id.preferences:
				startActivity(new Intent(Podcast21235_Episode.this,PodcastPreferences.class));
				break;
			default:
				// Unhandled ids go to MenuHelper first, then to the superclass; the result is
				// false only if neither handles the item.
				if(!(MenuHelper.handleMenuItem(this,item))&&!super.onOptionsItemSelected(item))
					selected=false;

				break;
		}

		return selected;
	}

	@Override
	protected void onPause(
	) {
		ActivityTracker.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(
		int id,
		Dialog dialog) {

		super.onPrepareDialog(id,dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(
		Menu menu) {

		// Goto is visible when the service plays a playlist URL and the playlist's current index
		// is set and differs from the shown one.
		if(goToCurrentTrackItem!=null){
			boolean visible ;
			if(playlist!=null&&audioService!=null){
				String s = audioService.getCurrentUrl();
				boolean isCurrentTrackPlaying = playlist.containsUrl(s);
				int i = playlist.getCurrentIndex();
				visible=isCurrentTrackPlaying&&(i!=-1&&i!=currentIndex);
			} else
				visible=false;

			goToCurrentTrackItem.setVisible(visible);
		}

		// Unlike updateMenuItems, this also honours downloadsEnabled and shows cancel for QUEUED
		// as well as DOWNLOADING.
		if(downloadsEnabled&&audioCache!=null&&playlist!=null) {
			boolean downloadable;
			String currentItemUrl = getCurrentItemUrl();
			AudioItem item = playlist.getItem(currentIndex);

			if(item!=null&&item.isRemote()&&!audioCache.isCached(currentItemUrl))
				downloadable=true;
			else
				downloadable=false;

			if(downloadItem!=null)
				downloadItem.setVisible(downloadable&&isDownloadable(currentItemUrl));

			if(cancelDownloadItem!=null)
				cancelDownloadItem.setVisible(downloadable&&isDownloadingOrQueued(currentItemUrl));

			if(deleteItem!=null)
				deleteItem.setVisible(item!=null&&item.isRemote()&&audioCache.isCached(getCurrentItemUrl()));

		} else {
			if(downloadItem!=null)
				downloadItem.setVisible(false);

			if(cancelDownloadItem!=null)
				cancelDownloadItem.setVisible(false);

			if(deleteItem!=null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(
		Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume(
	) {
		super.onResume();

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance(
	) {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(
		Bundle outState) {

		super.onSaveInstanceState(outState);

		// onCreate reads this back under the same "Track" key.
		outState.putInt("Track",currentIndex);
	}

	@Override
	protected void onStart(
	) {
		super.onStart();

		ActivityTracker.onStart(this);

		// The playlist comes from the shared manager when none is set. An index already held takes
		// priority over the intent's TRACK_INDEX.
		if(playlist==null){
			playlist=Podcast21235_PlaylistManager.getCurrentPlaylist();
			playlist=Podcast21235_PlaylistManager.getCurrentPlaylist();
		}

		if(playlist!=null){
			if(currentIndex!=-1)
				showTrack(currentIndex);

			else {
				Intent intent = getIntent();
				if(intent!=null){
					int i = intent.getIntExtra("TRACK_INDEX",-1);
					if(i!=-1)
						showTrack(i);
				}
			}
		}

		playbackMode=PodcastPreferences.getDefaultPlayMode(this);

		// BIND_AUTO_CREATE creates the service if it is not running. The requested flag blocks a
		// second bind until onStop clears it.
		if(!serviceBound&&!serviceBindRequested){
			serviceBindRequested=true;
			Intent intent = new Intent(
				"com.mivorio.dev341420.app596037.audio.action.START",
				null,
				getApplicationContext(),
				AudioService.class);

			intent.putExtra(
				"com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",
				2);

			bindService(
				intent,
				audioServiceConnection,
				Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound&&!cacheBindRequested){
			cacheBindRequested=true;
			Intent cacheIntent = new Intent(
				"com.mivorio.dev341420.app596037.AudioCache.action.START",
				null,
				getApplicationContext(),
				AudioCacheService.class);

			bindService(
				cacheIntent,
				cacheServiceConnection,
				Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only once per start; onStop unregisters and
		// nulls it so the next onStart registers a fresh one.
		if(audioServiceReceiver==null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new Podcast21235_Episode$AudioServiceReceiver(this);

			if(audioServiceReceiver!=null)
				registerReceiver(audioServiceReceiver,filter);
		}

		if(fileDownloaderReceiver==null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");

			filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new Podcast21235_Episode$FileDownloaderReceiver(this);
			if(fileDownloaderReceiver!=null)
				registerReceiver(fileDownloaderReceiver,filter);
		}

		if(audioCacheReceiver==null){
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");

			filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
			filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new Podcast21235_Episode$AudioCacheServiceReceiver(this);
			if(audioCacheReceiver!=null)
				registerReceiver(audioCacheReceiver,filter);
		}

		// audioService is null right after onStop and until a binding connects, and in that case
		// this only looks the seek bar up again.
		refreshSeekBar();
	}

	@Override
	protected void onStop(
	) {
		super.onStop();

		// The cache is saved to Podcast21235_cache.dat directly, or through a SAVE_CACHE intent
		// when unbound; the cache receiver refreshes the menus when that file is loaded.
		if(audioCache!=null)
			audioCache.saveCache("Podcast21235_cache.dat");
		else {
			Intent intent = new Intent(
				"com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE",
				null,
				getApplicationContext(),
				AudioCacheService.class);

			intent.putExtra(
				"com.mivorio.dev341420.app596037.extra.FILENAME","Podcast21235_cache.dat");

			startService(intent);
		}

		// Unbinds when bound or when a bind is pending, and clears the flags and reference so the
		// next onStart binds again.
		if(serviceBound||serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound=false;
			serviceBindRequested=false;
			audioService=null;
		}

		if(cacheBound||cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheBound=false;
			cacheBindRequested=false;
			audioCache=null;
		}

		if(audioServiceReceiver!=null){
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver=null;
		}

		if(fileDownloaderReceiver!=null){
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver=null;
		}

		if(audioCacheReceiver!=null){
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver=null;
		}

		// Cached views are dropped so the next lookups find them again.
		statusText=null;
		seekBar=null;

		ActivityTracker.onStop(this);
	}

	/*
	 * A helper of this screen whose name another family also uses, nested here so that each
	 * family's call site reaches its own class.
	 */

	/**
	 * A drag of the seek bar moves the player when it is on the shown track, and always updates
	 * the time and the saved position.
	 */
	static final class SeekChangeListener implements SeekBar.OnSeekBarChangeListener {
		final Podcast21235_Episode episode;

		SeekChangeListener(Podcast21235_Episode episode) {
			this.episode = episode;
		}

		public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// setProgress calls made from code arrive with fromUser false and are ignored.
			if (fromUser && episode.audioService != null) {
				// For another track, a drag only moves the seek bar, time and saved position;
				// startPlayback later reads the seek bar as the SEEK_TO value.
				if (episode.isCurrentTrackActive())
					episode.audioService.seekTo(progress);
				episode.setCurrentTime(TimeFormatter.formatMillis(progress));
				if (episode.audioCache != null)
					episode.audioCache.setProgress(episode.getCurrentItemUrl(), progress);
			}
		}

		public final void onStartTrackingTouch(SeekBar seekBar) {
		}

		public final void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
