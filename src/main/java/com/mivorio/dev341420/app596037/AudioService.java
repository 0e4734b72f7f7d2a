package com.mivorio.dev341420.app596037;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. The screens bind it with START and send it
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS; it tells them the state, the position and track changes by
 * broadcast. A remote track that is in the download cache plays from its file. It binds
 * AudioCacheService for that and for the saved positions. No notification, foreground state, audio
 * focus or wake lock: nothing in the app asks for them.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private static final String ACTION = "com.mivorio.dev341420.app596037.audio.action.";
	private static final String BROADCAST = "com.mivorio.dev341420.app596037.broadcast.";
	private static final String EXTRA = "com.mivorio.dev341420.app596037.extra.";

	//Player of the loaded item, null when stopped
	private MediaPlayer player;
	//True from onPrepared until the player is released; position and duration are valid then
	private boolean prepared;
	//Source of the loaded item is a network address
	private boolean streaming;
	//Position to go to once prepared (ms), none if not above 0
	private int seekOnPrepared;

	private Playlist playlist;
	//Item given to the player, kept after a stop
	private AudioItem currentItem;
	private PlayerState state = PlayerState.Stopped;
	private int playerType;
	private boolean autoPlay;
	//Last text sent with NOW_PLAYING_TEXT_CHANGED
	private String nowPlayingText;

	//Bound cache: cached files and saved positions
	private AudioCacheService cache;
	private boolean cacheBound;

	private final Handler handler = new Handler(Looper.getMainLooper());

	//Sends the position every second while playing
	private final Runnable positionTick = new Runnable() {
		@Override
		public void run() {
			if (state != PlayerState.Playing || !prepared) return;
			broadcastPosition(player.getCurrentPosition());
			handler.postDelayed(this, 1000);
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cache = (AudioCacheService) ((ServiceBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	@Override
	public void onCreate() {
		Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, this, AudioCacheService.class);
		cacheBound = bindService(intent, cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		handler.removeCallbacks(positionTick);
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		// START only stores the player type, which any action may carry.
		if (intent.hasExtra(EXTRA + "PLAYER_TYPE")) playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if ((ACTION + "PLAY").equals(action)) {
			int current = playlist != null && playlist.getCurrentIndex() >= 0 ? playlist.getCurrentIndex() : 0;
			// The lists' Play buttons send their playlist's current index, -1 before any track was chosen.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", current);
			play(index >= 0 ? index : current, intent.getIntExtra(EXTRA + "SEEK_TO", -1));
		}
		else if ((ACTION + "PAUSE").equals(action)) {
			pause();
		}
		else if ((ACTION + "STOP").equals(action)) {
			stop();
		}
		else if ((ACTION + "NEXT").equals(action)) {
			if (playlist != null && playlist.advance(AdvanceMode.MANUAL)) play(playlist.getCurrentIndex(), -1);
		}
		else if ((ACTION + "PREVIOUS").equals(action)) {
			if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex(), -1);
		}
		return START_NOT_STICKY;
	}

	///////////////
	// Playing
	///////////////

	//Play track index; seek is the start position in ms, below 0 for none
	private void play(int index, int seek) {
		if (playlist == null || !playlist.isValidIndex(index)) {
			broadcastError("No track at index " + index);
			stop();
			return;
		}
		AudioItem item = playlist.getItem(index);
		// The loaded item without a position goes on where it is.
		if (seek < 0 && prepared && item.isSameAs(currentItem)) {
			if (state == PlayerState.Paused) {
				player.start();
				setState(PlayerState.Playing);
			}
			return;
		}
		boolean changed = index != getTrackIndex();
		releasePlayer();
		// The remote item left behind stops, as the screens' cache sync does
		if (cache != null && currentItem != null && currentItem.isRemote() && !item.isSameAs(currentItem)) {
			CacheState left = cache.getStatus(currentItem.getUri());
			if (left == CacheState.PLAYING || left == CacheState.STREAMING) cache.setStatus(currentItem.getUri(), CacheState.STOPPED);
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		if (changed) {
			Intent in = new Intent(BROADCAST + "TRACK_CHANGED");
			in.putExtra(EXTRA + "TRACK_INDEX", index);
			broadcast(in);
		}
		seekOnPrepared = seek;

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		String uri = item.getUri();
		try {
			if (item.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(playlist.getFolder() + "/" + uri);
				try {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				} finally {
					afd.close();
				}
			}
			else if (item.isLocal()) {
				player.setDataSource(uri);
			}
			else if (!item.isStreamOnly() && cache != null && cache.isCached(uri) && new File(cache.getFilePath(uri)).exists()) {
				player.setDataSource(cache.getFilePath(uri));
			}
			else {
				streaming = true;
				player.setDataSource(uri);
			}
		} catch (IOException e) {
			broadcastError(e.getMessage());
			stop();
			return;
		}
		setState(PlayerState.Preparing);
		player.prepareAsync();
	}

	private void pause() {
		if (state != PlayerState.Playing) return;
		player.pause();
		saveProgress(player.getCurrentPosition());
		setState(PlayerState.Paused);
	}

	private void stop() {
		releasePlayer();
		setState(PlayerState.Stopped);
	}

	//Release the player, saving the position of a prepared one
	private void releasePlayer() {
		if (player == null) return;
		if (prepared) saveProgress(player.getCurrentPosition());
		player.release();
		player = null;
		prepared = false;
		streaming = false;
	}

	//Keep the position of the loaded item in the cache; a live stream has none
	private void saveProgress(int position) {
		if (cache != null && currentItem != null && !currentItem.isStreamOnly()) cache.setProgress(currentItem.getUri(), position);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (seekOnPrepared > 0) mp.seekTo(seekOnPrepared);
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		releasePlayer();
		// A finished track starts from the beginning next time.
		saveProgress(0);
		if (autoPlay && playlist != null && playlist.advance(AdvanceMode.AUTO)) play(playlist.getCurrentIndex(), -1);
		else setState(PlayerState.Stopped);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The position of a failed player is not read.
		prepared = false;
		broadcastError(what + "/" + extra);
		stop();
		return true;
	}

	private void setState(PlayerState s) {
		state = s;
		if (playlist != null) playlist.setPlayerState(s);
		handler.removeCallbacks(positionTick);
		if (s == PlayerState.Playing) handler.postDelayed(positionTick, 1000);
		// The cache shows the state of a remote item, as the screens' cache sync does
		if (cache != null && currentItem != null && currentItem.isRemote() && s != PlayerState.Preparing) {
			cache.setStatus(currentItem.getUri(), s == PlayerState.Paused ? CacheState.PAUSED : s == PlayerState.Stopped
					? CacheState.STOPPED : streaming ? CacheState.STREAMING : CacheState.PLAYING);
		}

		Intent in = new Intent(BROADCAST + "STATE_CHANGED");
		in.putExtra(EXTRA + "STATE", s.name());
		in.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		in.putExtra(EXTRA + "CURRENT_ITEM", currentItem);
		broadcast(in);

		String text = getNowPlayingText();
		if (!text.equals(nowPlayingText)) {
			nowPlayingText = text;
			broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
		}
	}

	///////////////
	// Broadcasts
	///////////////

	private void broadcastPosition(int position) {
		Intent in = new Intent(BROADCAST + "POSITION_CHANGED");
		in.putExtra(EXTRA + "FILE", getCurrentUrl());
		in.putExtra(EXTRA + "SEEK_POSITION", position);
		broadcast(in);
	}

	private void broadcastError(String message) {
		Intent in = new Intent(BROADCAST + "ERROR");
		in.putExtra(EXTRA + "ERROR_MESSAGE", message);
		broadcast(in);
	}

	private void broadcast(Intent in) {
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.setPackage(getPackageName());
		sendBroadcast(in);
	}

	///////////////
	// Members the screens call
	///////////////

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	//Replace the list; the loaded item keeps playing
	public void setPlaylist(Playlist p) {
		playlist = p;
		if (p != null) p.setPlayerState(state);
	}

	public void setPlayerType(int type) {
		playerType = type;
	}

	public int getPlayerType() {
		return playerType;
	}

	//Go on to the next track when one ends
	public void setAutoPlay(boolean value) {
		autoPlay = value;
	}

	//The loaded item, or AudioItem.empty() when none is loaded: the episode screens read its uri unchecked
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public String getCurrentUrl() {
		return currentItem != null ? currentItem.getUri() : "";
	}

	//Index of the loaded item in the playlist, -1 if none
	public int getTrackIndex() {
		if (currentItem == null || playlist == null) return -1;
		return playlist.indexOf(currentItem);
	}

	public PlayerState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	public boolean isActive() {
		return currentItem != null && state != PlayerState.Stopped;
	}

	public String getNowPlayingText() {
		if (!isActive()) return getString(R.string.no_track);
		String title = currentItem.getTitle();
		return title != null && title.length() > 0 ? title : currentItem.getUri();
	}

	public boolean isStreaming() {
		return player != null && streaming;
	}

	public boolean isPlayingLocalFile() {
		return player != null && !streaming;
	}

	//Position in ms, -1 when not prepared
	public int getPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	//Duration in ms, -1 when not prepared
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (!prepared) return;
		player.seekTo(ms);
		broadcastPosition(ms);
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null) playlist.setRepeatMode(mode);
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}
}
