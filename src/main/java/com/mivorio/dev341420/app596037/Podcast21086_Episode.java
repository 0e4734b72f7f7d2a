/*
 * Shows one podcast episode from the current playlist, with play, pause and seek controls, a
 * status line and download actions, and drives the audio and cache services behind them. onStart
 * binds both services and registers three broadcast receivers. onStop saves the cache, unbinds,
 * unregisters and drops the service references, so methods treat audioService and audioCache as
 * possibly null. The shown track is currentTrack, an index into playlist; showTrack sets it, and
 * the receivers compare each broadcast with getCurrentUrl. User actions either call the bound
 * services directly or, while the cache is unbound, send the same request to it as a
 * started-service intent.
 */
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

public class Podcast21086_Episode extends SherlockActivity
{
  /**
   * Theme index, looked up once in onCreate; -1 means not looked up yet, and a negative result
   * makes the action bar fall back to the app name.
   */
  int titleIndex = -1;
  /**
   * Stays -1 until showTrack accepts an index; it is saved and restored under the key "Track".
   */
  int currentTrack = -1;  // index in playlist
  
  /** Whether the download actions are offered */
  private static boolean downloadEnabled = true;
  
  /** Create a share action button */
  private boolean shareEnabled = false;
  
  /**
   * Taken from the playlist manager in onStart or onNewIntent. The audio connection may replace it
   * with the service's playlist when the two match, or when the screen had none.
   */
  Playlist playlist;

  // Main display items
  ProgressBar downloadProgress;
  /**
   * Filled only by setCurrentTime; startProgressUpdates checks it to know whether a time has been
   * shown yet.
   */
  TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * Looked up lazily by getSeekBar and resetProgress, fetched again on every updateProgress, and
   * cleared in onStop.
   */
  SeekBar seekBar;
  private ImageButton playButton, pauseButton;
  private View buttonsView;
  private ImageView backgroundImage;
  private TextView statusText;
  
  // Action bar menu
  private MenuItem downloadItem, cancelDownloadItem, deleteItem, gotoCurrentItem;

  // Service Connections
  boolean cacheBound;
  /**
   * Set when bindService is requested and cleared in onStop, so onStart does not bind again while
   * a connection is still pending.
   */
  private boolean cacheBinding;
  AudioCacheService audioCache;
  boolean audioServiceBound;
  /**
   * Same role as cacheBinding for the audio service binding.
   */
  private boolean audioServiceBinding;
  AudioService audioService;
  
  // Service message receivers
  private Podcast21086_Episode$AudioCacheServiceReceiver cacheReceiver;
  private Podcast21086_Episode$AudioServiceReceiver audioServiceReceiver;
  private Podcast21086_Episode$FileDownloaderReceiver fileDownloaderReceiver;
  
  /**
   * Default play mode, read again from the preferences on each onStart; used by the play button
   * and by context item 15.
   */
  PlayMode streamMode = PlayMode.STREAM;
  
  private static ThemeHelper galleryHelper = new ThemeHelper();
  
  /**
   * Posts the delayed status reset after a delete; it is tied to the looper of the thread that
   * constructs the activity.
   */
  final Handler handler = new Handler();
  
  private PlayClickListener playClickListener = new PlayClickListener(this);
  private PauseClickListener pauseClickListener = new PauseClickListener(this);
  private ServiceConnection audioConnection = new AudioServiceConnection(this);
  private ServiceConnection cacheConnection = new AudioCacheConnection(this);
  /**
   * stopProgressUpdates starts this ticker and startProgressUpdates stops it and shows the time
   * again.
   */
  private ProgressTicker progressTimer = new ProgressTicker(new ProgressTask(this));
  /**
   * Kept in a field so ProgressRunnable can repost this same instance every second.
   */
  Runnable progressRunnable = new ProgressRunnable(this);
  
  /**
   * Looks the seek bar up only while the field is empty; callers test the result and then use the
   * field.
   */
  final SeekBar getSeekBar()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    return seekBar;
  }
  
  /**
   * Returns the cache's stored status for url, or falls back to status when the cache is unbound
   * or reports NONE. For example, if the cache reports DOWNLOADED, resolveStatus(url, PLAYING)
   * gives DOWNLOADED; if it reports NONE, the result is PLAYING.
   */
  final CacheState resolveStatus(String url, CacheState status)
  {    
    CacheState rzStatus;
    if (audioCache != null)
      rzStatus = audioCache.getStatus(url);
    else
      rzStatus = CacheState.NONE;
    
    // status is better than nothing
    if (rzStatus == CacheState.NONE)
      return status;
    return rzStatus;
  }
  
  @Override
  public void onBackPressed()
  {
    // The tracker is notified before finish() ends the activity.
    ActivityTracker.onBackPressed(this);    
    finish();
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    // Ids 11 to 19 are the ones onCreateContextMenu adds; any other id is passed to the
    // superclass.
    switch (item.getItemId())
    {
      case 14:
      {
        // Stream forces STREAM mode whatever the default mode is.
        playTrack(PlayMode.STREAM);
        break;
      }
      case 15:
      {
        playTrack(streamMode);  // play the default mode
        break;
      }
      case 16:
      {
        // Pause acts only when the service is on the shown track.
        if (isCurrentTrackPlaying())
        {
          pausePlayback();
        }
        break;
      }
      case 17:
      {
        // Stop and rewind act whenever the service's current URL belongs to this playlist,
        // whichever track is shown.
        if (isPlaylistActive())
        {
          Intent stopIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        break;
      }
      case 18:
      {
        if (isPlaylistActive())
        {
          // isPlaylistActive has already checked that audioService is non-null. The saved progress
          // is reset for the playlist's current item, and the seek bar is zeroed only if that item
          // is the shown track.
          audioService.seekTo(0);
          if (audioCache != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
              audioCache.setProgress(currentItem.getUri(), 0);
          }
          if (getSeekBar() != null && isCurrentTrackPlaying())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }          
        }
        break;
      }
      case 11:
      {
        // Items 11 and 12 differ only in autoplay: the third startDownload argument and the
        // AUTOPLAY extra are true for download-and-play. Without a bound cache the request is sent
        // as a started-service intent.
        if (audioCache != null)
          audioCache.startDownload(getCurrentUrl(), false, true);
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUrl());
          downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
          startService(downloadIntent);
        }
        
        break;
      }
      case 12:
      {
        if (audioCache != null)
          audioCache.startDownload(getCurrentUrl(), false, false);
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUrl());
          downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      }
      case 13:
      {
        // Cancel has no intent fallback, so it does nothing while the cache is unbound.
        if (audioCache != null)
          audioCache.cancelDownload(getCurrentUrl());
        break;
      }
      case 19:
      {
        // Delete goes through the bound cache, or through a DELETE intent for the shown URL while
        // the cache is unbound.
        if (audioCache != null)
          audioCache.deleteItem(getCurrentUrl());
        else
        {
          Intent deleteIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUrl());
          startService(deleteIntent);
        }
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }
    // Every handled id consumes the event, even when its guard skipped the action.
    return true;
  }
  
  /**
   * Starts the service first so it is not bound to this screen alone, then binds it if needed.
   * When the service is already bound, onServiceConnected will not run again, so the progress is
   * refreshed here instead.
   */
  void startAudioService(Intent audioIntent)
  {
    startService(audioIntent);
    
    if (!audioServiceBound)
    {
      // The flag is set before bindService so onStart does not issue another bind while this one
      // is pending.
      audioServiceBinding = true;
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else
      updateProgress();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.podcast_episode_podcast21086);
    
    // This local shadows the statusText field; updateStatus and setStatusText later fill the field
    // with their own lookup.
    TextView statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null)
    {
      try
      {
        // parseColor throws IllegalArgumentException on a malformed string; the exception is
        // swallowed so the layout's own color stays.
        statusText.setTextColor(android.graphics.Color.parseColor("#fcfcfc"));
      } catch (IllegalArgumentException ial){}
    }

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setOnClickListener(playClickListener);
      // Registering the buttons and the button area for context menus lets a long press open the
      // menu built in onCreateContextMenu.
      registerForContextMenu(playButton);
    }
    
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(pauseClickListener);
      registerForContextMenu(pauseButton);
    }
    
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
    if (buttonsView != null)
      registerForContextMenu(buttonsView);

    // The theme index is looked up only once per instance.
    if (titleIndex == -1)
      titleIndex = MenuHelper.getThemeId(this, "com.mivorio.dev341420.app596037.Podcast21086");

    final ActionBar actionBar = getSupportActionBar();
    if (actionBar != null)
    {
      // The action bar gets the theme's gallery entry from the shared helper, then either the
      // theme's title or the app name.
      MenuHelper.setupActionBar(actionBar, true, galleryHelper.lookup(this, "gallery"));
      if (titleIndex >= 0)
        MenuHelper.setActionBarTitle(actionBar, MenuHelper.getTitle(this, titleIndex));
      else
        MenuHelper.setActionBarTitle(actionBar, getString(R.string.app_name));
    }
    
    backgroundImage = (ImageView) findViewById(R.id.background_image);
    if (backgroundImage != null)
      ImageHelper.loadImage(backgroundImage, getResources (), R.drawable.podcast21086_background_image);

    // A recreated activity restores the shown track index that onSaveInstanceState wrote under
    // "Track".
    if (savedInstanceState != null)
    {
      currentTrack = savedInstanceState.getInt("Track");
      if (playlist != null && currentTrack != -1)
        showTrack(currentTrack);
    }
    if (playlist != null && currentTrack == -1)
    {
      Intent intent = getIntent();
      if (intent != null)
      {
        // TRACK_INDEX defaults to -1 when the launching intent does not carry it.
        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        playlist = Podcast21086_PlaylistManager.getCurrentPlaylist();
        showTrack(trackIndex);
      }
    }
    ActivityTracker.activityCreated(this);
    
    // Control the volume with the hardware buttons as expected
    setVolumeControlStream(AudioManager.STREAM_MUSIC);    //STREAM_MUSIC
  }
  
  /**
   * Adds an entry only if its id is absent, so an id is never listed twice when the menu is built
   * again.
   */
  private static void addMenuItem(ContextMenu menu, int itemId, int stringId)
  {
    if (menu.findItem(itemId) == null)
      menu.add(0, itemId, 0, stringId);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    
    if (menu != null)
    {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
      // Entries are offered only once the cache is bound and a playlist is loaded; otherwise the
      // menu has just its header.
      if (audioCache != null && playlist != null)
      {
        AudioItem item = playlist.getItem(currentTrack);
        // For a remote item not yet in the cache, download, cancel, stream, pause and stop are
        // offered according to its cache status and the player's state.
        if (item != null && item.isRemote() &&
            !audioCache.isCached(getCurrentUrl()))
        {
          // Download and play
          if (downloadEnabled)
          {
            // isDownloadable rules out QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so the
            // download entries disappear once a fetch is under way.
            if (isDownloadable(getCurrentUrl()))
            {
              addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
              addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
          }
          // Cancel appears while the item is QUEUED or DOWNLOADING.
          if (isDownloading(getCurrentUrl()))
            addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
          
          // Streaming is offered only while the file is neither playing nor being fetched
          String currentUrl = getCurrentUrl();
          CacheState status;
          // status is assigned inside the condition and the later comparisons reuse it; for
          // example, NONE, QUEUED or ERROR offer Stream, while PAUSED does not.
          if (audioCache != null && (status = audioCache.getStatus(currentUrl)) != CacheState.STREAMING &&
              status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED &&
              status != CacheState.PLAYING && status != CacheState.PAUSED)
            addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            
          // isCurrentTrackPlaying is false while audioService is null, so the && keeps
          // audioService from being dereferenced.
          if (isCurrentTrackPlaying() && audioService.isPlaying())
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            addMenuItem(menu, 17, R.string.audio_context_menu_stop); 
          
        }
        else if (audioService != null)
        {
          // Here the item is cached, not remote or absent: Play shows unless the shown track is
          // the one playing, Pause while it plays, and Stop while it plays or is paused.
          if (!isCurrentTrackPlaying() || !audioService.isPlaying())
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
          if (isCurrentTrackPlaying() && audioService.isPlaying())
            addMenuItem(menu, 16, R.string.audio_context_menu_pause);
          if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
            addMenuItem(menu, 17, R.string.audio_context_menu_stop); 
        }
        else
        {
          // With no audio service, isCurrentTrackPlaying is false, so the || short-circuits and
          // Play is added without touching audioService.
          if (!isCurrentTrackPlaying() || !audioService.isPlaying())
            addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        
        // Rewind is offered only when the seek bar has moved past zero; the field may be null
        // after onStop until something looks it up again.
        if (seekBar != null && seekBar.getProgress() > 0)
          addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
          
        // Delete depends only on the cached state, so it follows every branch above.
        if (audioCache.isCached(getCurrentUrl()))
          addMenuItem(menu, 19, R.string.audio_context_menu_delete);
      }
      
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
      // Dialog id 0 is built by DialogFactory; any other id uses the default handling.
      case 0:
        dialog = DialogFactory.createDialog(this);
        break;
      default:
        dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The menu items are kept in fields so updateMenuItems and updateGotoItem can toggle them
    // later without rebuilding the menu.
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);
    
    if (shareEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
        if (actionProvider != null)
        {
          // The share provider keeps its chooser history in this file name.
          actionProvider.setShareHistoryFileName("share_history.xml");

          // Get the title
          String title = "";
          // The activity title is used only when no playlist is loaded.
          String activityName = getTitle().toString();

          if (playlist != null)
          {
            AudioItem currentItem = playlist.getItem(currentTrack);
            if (currentItem != null)
            {
              title = currentItem.getTitle();

              String artist = currentItem.getArtist();
              String album = currentItem.getAlbum();
              String date = currentItem.getDate();
              boolean hasArtist = artist != null && artist.length() > 0;
              boolean hasAlbum = album != null && album.length() > 0;
              boolean hasDate = date != null && date.length() > 0;
              // The part in parentheses joins whichever of artist, album and a parsed date exist.
              // For example, title "Ep 5", artist "Ann" and album "Talks" with a parseable date
              // give "Ep 5 (Ann, Talks, <short date>)", then a space and the URI. A date that
              // fails to parse is dropped.
              if (hasArtist || hasAlbum || hasDate)
              {
                title += " (";
                if (hasArtist)
                {
                  title += artist;
                  if (hasAlbum)
                    title += ", " + album;
                  if (hasDate)
                  {
                    Date parsedDate = DateParser.parse(date);
                    if (parsedDate != null)
                    {
                      // The date is formatted as date only with abbreviations, using the device's
                      // locale.
                      String shortDate =
                          DateUtils.formatDateTime(this, parsedDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);                                          
                      title += ", " + shortDate;
                    }
                  }
                }
                else if (hasAlbum)
                {
                  title += album;
                  if (hasDate)
                  {
                    Date parsedDate = DateParser.parse(date);
                    if (parsedDate != null)
                    {
                      String shortDate =
                          DateUtils.formatDateTime(this, parsedDate.getTime(),
                        DateUtils.FORMAT_SHOW_DATE
                            | DateUtils.FORMAT_ABBREV_ALL);                                          
                      title += ", " + shortDate;
                    }
                  }
                }
                else if (hasDate)
                {
                  Date parsedDate = DateParser.parse(date);
                  if (parsedDate != null)
                  {
                    String shortDate =
                        DateUtils.formatDateTime(this, parsedDate.getTime(),
                      DateUtils.FORMAT_SHOW_DATE
                          | DateUtils.FORMAT_ABBREV_ALL);                                          
                    title += shortDate;
                  }
                }
                title += ")";
              }
              
              title += " ";
              title += currentItem.getUri();              
            }
          }
          else
            title = activityName;

          // Setup the sharing intent
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("text/plain");
          // The share text is the listening_to string with the built title filled in.
          intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
          actionProvider.setShareIntent(intent);
        }
      }
    }
    else
      menu.removeItem(R.id.share);
      
    // The common items are added whether or not sharing is on, then the superclass receives the
    // menu.
    MenuHelper.addCommonItems(inflater, menu, true);
    
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy()
  {
    // The tracker is notified before super.onDestroy runs.
    ActivityTracker.onDestroy(this);
    super.onDestroy();

    // Reduce memory
    if (backgroundImage != null)
    {
      // Clearing both drawables and the field drops this activity's references to the background
      // image.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }

  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      // setIntent makes later getIntent calls return the new intent, which onStart reads when no
      // track is shown.
      this.setIntent(intent);
      
      // A null current playlist keeps the old one, and a missing TRACK_INDEX keeps the shown
      // track.
      Playlist newPlaylist = Podcast21086_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
        playlist = newPlaylist;
      final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (trackIndex != -1)
        showTrack(trackIndex);
    }
  }
  
  /**
   * True when the service's current URL is in this playlist, whichever track the service is on;
   * false while audioService or playlist is null.
   */
  private boolean isPlaylistActive()
  {
    boolean result = (audioService != null && playlist != null &&
      playlist.containsUrl(audioService.getCurrentUrl()));
      
    return result;
  }
  
  /**
   * Like isPlaylistActive, but the service's track index must also equal the shown track.
   */
  private boolean isCurrentTrackPlaying()
  {
    boolean result = (audioService != null && playlist != null &&
      playlist.containsUrl(audioService.getCurrentUrl()) &&
      audioService.getTrackIndex() == currentTrack);
      
    return result;
  }
  
  /**
   * A null or empty url never matches, so the empty string getCurrentUrl returns with no track
   * shown is never treated as current.
   */
  final boolean isCurrentUrl(String url)
  {
    return url != null && url.length() > 0 && url.equals(getCurrentUrl());
  }
  
  /**
   * False while the cache is unbound; otherwise true for any status except QUEUED, DOWNLOADING,
   * DOWNLOADED and PLAYING. For example, NONE, CANCELLED or ERROR allow a new download.
   */
  private boolean isDownloadable(String uri)
  {
    boolean result = (audioCache != null);
    if (result)
    {
      CacheState status = audioCache.getStatus(uri);
      if (status == CacheState.QUEUED ||
          status == CacheState.DOWNLOADING ||
          status == CacheState.DOWNLOADED ||
          status == CacheState.PLAYING)
        result = false;
    }
    return result;
  }

  /**
   * True only for QUEUED and DOWNLOADING; false while the cache is unbound.
   */
  private boolean isDownloading(String uri)
  {
    boolean result = (audioCache != null);
    if (result)
    {
      CacheState status = audioCache.getStatus(uri);
      if (status == CacheState.QUEUED ||
          status == CacheState.DOWNLOADING)
        result = true;
      else
        result = false;
    }
    return result;
  }
  
  /**
   * Pauses only when the service is on the shown track of this playlist; the cache records PAUSED
   * for the shown URL before the PAUSE intent is sent.
   */
  final void pausePlayback()
  {
    if (audioService != null && playlist != null &&
      playlist.containsUrl(audioService.getCurrentUrl()) &&
      audioService.getTrackIndex() == currentTrack)
    {
      if (audioCache != null)
        audioCache.setStatus(getCurrentUrl(), CacheState.PAUSED);
      final Intent stopIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
      startService(stopIntent);
    }    
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // These ids come from the options menu resource; stop and rewind repeat context items 17 and
    // 18.
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
      {
        // Go-to shows the playlist's current track, or toasts when there is none or no playlist is
        // loaded.
        if (playlist != null)
        {
          int currentIndex = playlist.getCurrentIndex();
          if (currentIndex != -1)
            showTrack(currentIndex);
          else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        break;
      }
      case R.id.download:
      {
        // The menu's download never autoplays, unlike context item 11.
        if (audioCache != null)
          audioCache.startDownload(getCurrentUrl(), false, false);
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUrl());
          downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        break;
      }
      case R.id.cancel_download:
      {
        if (audioCache != null)
          audioCache.cancelDownload(getCurrentUrl());
        break;
      }
      case R.id.delete:
      {
        if (audioCache != null)
          audioCache.deleteItem(getCurrentUrl());
        else
        {
          Intent deleteIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", getCurrentUrl());
          startService(deleteIntent);
        }
        break;
      }
      case R.id.stop:
      {
        if (isPlaylistActive())
        {
          Intent stopIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
          startService(stopIntent);
        }
        break;
      }
      case R.id.rewind:
      {
        if (isPlaylistActive())
        {
          audioService.seekTo(0);
          if (audioCache != null && playlist != null)
          {
            AudioItem currentItem = playlist.getCurrentItem();
            if (currentItem != null)
              audioCache.setProgress(currentItem.getUri(), 0);
          }
          if (getSeekBar() != null && isCurrentTrackPlaying())
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }          
        }
        break;
      }
      case R.id.preferences:
      {
        final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
        startActivity(preferencesIntent);
        break;
      }
      default:
      {
        // Unhandled ids go to MenuHelper first, then to the superclass; false is returned only
        // when neither handles them.
        if (!MenuHelper.handleMenuItem(this, item))
          if (!super.onOptionsItemSelected(item))
            return false;
        break;
      }
    }
    return true;
  }
  
  @Override
  protected void onPause()
  {
    ActivityTracker.onPause(this);
    super.onPause();
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Go-to is visible only when the service plays from this playlist and its current index is a
    // different track; for example, the service is on index 2 while index 5 is shown.
    if (gotoCurrentItem != null)
    {
      if (playlist != null && audioService != null)
      {
        // Enable if there is a current item available
        boolean playlistActive = playlist.containsUrl(audioService.getCurrentUrl());
        int currentIndex = playlist.getCurrentIndex();
        gotoCurrentItem.setVisible(playlistActive && currentIndex != -1 &&
          currentIndex != currentTrack);
      }
      else
        gotoCurrentItem.setVisible(false);
    }
    // Download and cancel need a remote item that is not cached, split further by cache status;
    // delete needs a remote item that is cached. Until the cache and playlist are ready, all three
    // stay hidden.
    if (downloadEnabled && audioCache != null && playlist != null)
    {
      String currentUrl = getCurrentUrl();
      AudioItem currentItem = playlist.getItem(currentTrack);
      boolean itemDownloadable = currentItem != null && currentItem.isRemote();
      boolean enable = itemDownloadable &&
          !audioCache.isCached(currentUrl);
      if (downloadItem != null)
        downloadItem.setVisible(enable && isDownloadable(currentUrl));
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(enable && isDownloading(currentUrl));
      if (deleteItem != null)
        deleteItem.setVisible(itemDownloadable && audioCache.isCached(currentUrl));

    }
    else // Hide the menu items until ready
    {
      if (downloadItem != null)
        downloadItem.setVisible(false);
      if (cancelDownloadItem != null)
        cancelDownloadItem.setVisible(false);
      if (deleteItem != null)
        deleteItem.setVisible(false);
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    ActivityTracker.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance()
  {
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    // onCreate reads this index back when the activity is recreated.
    outState.putInt("Track", currentTrack);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    ActivityTracker.onStart(this);

    if (playlist == null)
    {
      playlist = Podcast21086_PlaylistManager.getCurrentPlaylist();
      playlist = Podcast21086_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null)
    {
      // A track already shown from saved state or an earlier start is redrawn; otherwise the
      // launch intent's TRACK_INDEX picks one.
      if (currentTrack != -1)
      {
        showTrack(currentTrack);
      }
      else
      {
        Intent intent = getIntent();
        if (intent != null)
        {
          final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
          if (trackIndex != -1)
          {
            showTrack(trackIndex);
          }
        }
      }
    }

    // Read again on each start so a change made on the preferences screen takes effect on return.
    streamMode = PodcastPreferences.getDefaultPlayMode(this);

    // BIND_AUTO_CREATE creates the service if needed. The connection's onServiceConnected later
    // sets the bound flag and hands over the playlist.
    if (!audioServiceBound && !audioServiceBinding)
    {
      audioServiceBinding = true;
      Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, this.getApplicationContext(), AudioService.class);
      audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
      bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound && !cacheBinding)
    {
      cacheBinding = true;
      Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is created and registered once per start; onStop unregisters and nulls it so
    // the next start registers a new one.
    if (audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new Podcast21086_Episode$AudioServiceReceiver(this);
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }
    if (fileDownloaderReceiver == null)
    {
      // Lists the downloader's broadcasts; its receiver has cases for PROGRESS, CANCELLED and
      // ERROR.
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS");
      cacheFilter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      fileDownloaderReceiver = new Podcast21086_Episode$FileDownloaderReceiver(this);
      if (fileDownloaderReceiver != null)
        registerReceiver(fileDownloaderReceiver, cacheFilter);      
    }
    if (cacheReceiver == null)
    {
      // Lists the cache service's broadcasts for the cache receiver, which matches each one
      // against the shown URL.
      IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
      downloadFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
      downloadFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
      downloadFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
      downloadFilter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new Podcast21086_Episode$AudioCacheServiceReceiver(this);
      if (cacheReceiver != null)
        registerReceiver(cacheReceiver, downloadFilter);
    }
    
    // Until the audio connection reports, audioService is null and this call only looks up the
    // seek bar; AudioServiceConnection calls updateProgress again once bound.
    updateProgress();
  }
  
  @Override
  protected void onStop()
  {
    // The cache is saved before unbinding: directly while bound, or through a SAVE_CACHE intent
    // otherwise, to the same file name the cache connection loads.
    super.onStop();
    
    // Try to save the download cache immediately
    if (audioCache != null)
      audioCache.saveCache("Podcast21086_cache.dat");
    else
    {
      Intent cacheIntent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
      cacheIntent.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", "Podcast21086_cache.dat");
      startService(cacheIntent);
    }

    // Unbinds whether the binding is complete or still pending, then clears the flags and the
    // reference so nothing uses a service this screen no longer holds.
    if (audioServiceBound || audioServiceBinding)
    {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
      audioService = null;
    }   
    if (cacheBound || cacheBinding)
    {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBinding = false;
      audioCache = null;
    }   
    
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    
    if (fileDownloaderReceiver != null)
    {
      unregisterReceiver(fileDownloaderReceiver);
      fileDownloaderReceiver = null;
    }
    if (cacheReceiver != null)
    {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    
    // Dropping these views makes the lazy lookups fetch them again after the next start.
    statusText = null;
    seekBar = null;
    
    ActivityTracker.onStop(this);
  }
  
  /**
   * Returns the shown item's URI, or an empty string when there is no playlist or no item at
   * currentTrack.
   */
  final String getCurrentUrl()
  {
    AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
    return item != null ? item.getUri() : "";
  }
  
  /**
   * The seek bar's progress, which play requests send as SEEK_TO; 0 when there is no seek bar.
   */
  private int getSeekPosition()
  {
    int result = 0;
    if (getSeekBar() != null)
      result = seekBar.getProgress();
    return result;
  }
  
  /**
   * STOPPED and READY blank the status line; every other state shows its label.
   */
  void updateStatus(CacheState state)
  {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);
    if (statusText != null)
    {
      if (state == CacheState.STOPPED || state == CacheState.READY)
        statusText.setText("");
      else
        statusText.setText(state.getLabel(this));
    }
  }
  
  private void setTotalTime(String totalTime)
  {
    if (totalTimeView == null)
      totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(totalTime);
  }

  final void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null)
      currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  final void setStatusText(String text)
  {
    if (statusText == null)
      statusText = (TextView) findViewById(R.id.status_text);

    if (statusText != null)
      statusText.setText(text);
  }
  
  /**
   * The button area's click follows the state, pause while playing and play otherwise, and only
   * one of the two buttons is visible.
   */
  void updateButtons(boolean playing)
  {
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (buttonsView == null)
      buttonsView = findViewById(R.id.buttons);
      
    if (buttonsView != null)
      buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);      
    
    if (playButton != null)
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    if (pauseButton != null)
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
  }
  
  /**
   * Does nothing while the cache is unbound, leaving the previous status text.
   */
  final void updateStatusFor(String url)
  {
    if (audioCache != null)
    {
      updateStatus(audioCache.getStatus(url));
    }
  }

  /**
   * Local, embedded or stream-only items play through the service. Downloadable items that are not
   * stream-only play from the cache, stream, or download and then play, depending on mode. Any
   * other item does nothing.
   */
  void playTrack(PlayMode mode)
  {
    // Nothing happens without a playlist or with an invalid shown index.
    if (playlist != null &&
      playlist.isValidIndex(currentTrack))
    {
      // When the service is bound, it receives the screen's playlist, player type 2 and autoplay
      // before any play request.
      if (audioService != null)
      {
        audioService.setPlaylist(playlist);
        audioService.setPlayerType(2);
        audioService.setAutoPlay(true);
      }
      AudioItem item = playlist.getItem(currentTrack);
      if (item != null)
      {
        if (item.isLocal() || item.isAsset() || item.isStreamOnly())
        {
          Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
          audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
          audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
          // The seek bar's position is both sent as SEEK_TO and saved as the item's progress, so
          // playback starts where the bar stands.
          int seekPosition = getSeekPosition();
          audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekPosition);
          if (audioCache != null)
            audioCache.setProgress(item.getUri(), seekPosition);
          updateStatus(CacheState.PLAYING);
          startAudioService(audioIntent);
        }
        else if (!item.isStreamOnly() && item.isRemote())
        {
          if (audioCache != null)
          {
            if (audioCache.isCached(item.getUri()))
            {
              Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
              audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
              audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
              int seekPosition = getSeekPosition();
              audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekPosition);
              audioCache.setProgress(item.getUri(), seekPosition);
              // A cached item is labelled STREAMING only if the service is already streaming this
              // same URL; otherwise it is labelled PLAYING.
              if (audioService != null && isCurrentUrl(audioService.getCurrentItem().getUri()) &&
                audioService.isStreaming())
                updateStatus(CacheState.STREAMING);
              else
                updateStatus(CacheState.PLAYING);
              startAudioService(audioIntent);              
            }
            else 
            {
              // An uncached item in STREAM mode is played from the network; if the service already
              // plays this URL from a local file, the label is PLAYING instead.
              if (mode == PlayMode.STREAM)
              {
                Intent audioIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", currentTrack);
                audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                audioIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekPosition);
                audioCache.setProgress(item.getUri(), seekPosition);
                if (audioService != null && isCurrentUrl(audioService.getCurrentItem().getUri()) &&
                  audioService.isPlayingLocalFile())
                  updateStatus(CacheState.PLAYING);
                else
                  updateStatus(CacheState.STREAMING);
                startAudioService(audioIntent);                
              }
              else if (isDownloadable(item.getUri()))
              {
                // Download then play
                String url = item.getUri();
                // Download-then-play saves the seek position first and starts the download with
                // autoplay, so the cache receiver's DOWNLOADED case starts playback.
                if (url != null && url.length() > 0)
                {
                  // Ensure that external storage is available
                  if (StorageChecker.isExternalStorageAvailable())
                  {
                    audioCache.setProgress(item.getUri(), getSeekPosition());
                    // If startDownload returns false, only an error toast is shown.
                    if (!audioCache.startDownload(url, false, true))
                      Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                  }
                  else  // Unable to download
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
              }
              // Else no op
            }
          }
          else
          {
            // A remote, downloadable item cannot be played at all until the cache is bound.
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }
  
  /**
   * Puts the cache's saved position on the seek bar; a saved 0 or a missing bar leaves it
   * unchanged. For example, 90500 ms sets the bar to 90500 and the time to its formatted form.
   */
  final void restoreProgress(String uri)
  {
    if (audioCache != null)
    {
      int progress = audioCache.getProgress(uri);
      if (progress > 0 && getSeekBar() != null)
      {
        seekBar.setProgress(progress);
        setCurrentTime(TimeFormatter.formatMillis(progress));
      }
    }
  }
  
  final void resetProgress()
  {
    if (seekBar == null)
      seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }
  
  /**
   * Fetches the seek bar again on every call, and needs a bound audio service to do anything
   * further.
   */
  final void  updateProgress()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null && audioService != null)
    {
      final boolean isPlaylistActive = playlist != null && playlist.containsUrl(audioService.getCurrentUrl());
      final boolean isCurrentTrack = isPlaylistActive && audioService.getTrackIndex() == currentTrack;
      // Live values are used only when the service is prepared and on the shown track; the bar's
      // max becomes the service's duration, in the same milliseconds as the formatted times.
      if (audioService.isPrepared() && isCurrentTrack)
      {
        seekBar.setMax(audioService.getDuration());
        int position = audioService.getPosition();
        if (position > 0)
        {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.formatMillis(position));
        }
        else
        {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        int duration = audioService.getDuration();
        if (duration > 0)
          setTotalTime(TimeFormatter.formatMillis(duration));
        else
          setTotalTime("0:00");

        // While playing, ProgressRunnable is posted to run a second later and then keeps reposting
        // itself.
        if (audioService.isPlaying())
          seekBar.postDelayed(progressRunnable, 1000);
      }
      else
      {
        // Otherwise the bar shows the cache's saved position for the shown item, or 0.
        AudioItem item = null;
        if (playlist != null)
          item = playlist.getItem(currentTrack);

        // When audio is not running update the progress bar only.
        if (audioCache != null && item != null)
        {          
          int progress = audioCache.getProgress(item.getUri());
          if (progress > 0)
          {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.formatMillis(progress));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else
          seekBar.setProgress(0);
      }
      
      // A new listener is set on each call; its fromUser test keeps the setProgress calls made
      // here from seeking.
      seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
      // The pause button shows only if the service is playing the shown track.
      updateButtons(audioService.isPlaying() && isCurrentTrack);
    }
  }
  
  /**
   * Used when the player is paused: it starts progressTimer, and startProgressUpdates stops it
   * again.
   */
  final void stopProgressUpdates()
  {
    if (progressTimer != null)
      progressTimer.start();
  }

  /**
   * currentTimeView is set only by setCurrentTime, so nothing changes before a time has been
   * written. Then the blink (run while paused) ends and the time shows steadily.
   */
  final void startProgressUpdates()
  {
    if (progressTimer != null && currentTimeView != null)
    {
      progressTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Draws the item at trackIndex and makes it the shown track; an index with no item changes
   * nothing.
   */
  void showTrack(final int trackIndex)
  {
    if (playlist != null)
    {
      final AudioItem item = playlist.getItem(trackIndex);
      if (item != null)
      {
        currentTrack = trackIndex;

        final String title = item.getTitle();
        final String description = item.getDescription();
        final String artist = item.getArtist();
        String dateText = "";
        
        // A parsed date is shown relative to now at minute resolution with abbreviations; a date
        // that fails to parse is shown as written.
        if (item.getDate() != null && item.getDate().length() > 0)
        {
          Date parsedDate = DateParser.parse(item.getDate());
          Date date = new Date();
          if (parsedDate != null)
          {
            CharSequence relFormat = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), date.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
            dateText = relFormat.toString();
          }
          else// Unable to parse
          {
            // Display as entered
            dateText = item.getDate();
          }
        }

        final TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null)
          titleView.setText(title);

        final TextView trackView = (TextView) findViewById(R.id.track_text);
        if (currentTrack != -1 && playlist != null)
        {
          // The track text is 1-based: index 0 of 12 items fills x_of_y with 1 and 12.
          String trackText = getString(R.string.x_of_y, (currentTrack + 1), playlist.size());
          if (trackView != null)
          {
            trackView.setText(trackText);
            trackView.setVisibility(View.VISIBLE);
          }
        }
        else if (trackView != null)
          trackView.setVisibility(View.GONE);

        final TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0)
        {
          if (dateView != null)
          {
            dateView.setText(dateText);
            dateView.setVisibility(View.VISIBLE);
          }
        }
        else if (dateView != null)
          dateView.setVisibility(View.GONE);

        final TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null)
        {
          // A null description shows the no_description string instead.
          if (description != null)
            descriptionView.setText(description);
          else
            descriptionView.setText(getString(R.string.no_description));
        }

        final TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        final View artistLine = findViewById(R.id.artist_line);
        final TextView artistText = (TextView) findViewById(R.id.artist_text);

        // An empty artist hides the heading, the divider line and the text together.
        if (artist.length() > 0)
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(artist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
          {
            artistText.setVisibility(View.GONE);
          }
        }

        // Status and saved position come from the cache if it is bound; the cache connection
        // repeats both once it binds.
        updateStatusFor(item.getUri());
        restoreProgress(item.getUri());

        // Item durations are in seconds and the seek bar works in milliseconds; for example, 1800
        // gives a max of 1800000.
        if (item.getDuration() > 0)
        {
          setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
          if (getSeekBar() != null)
            seekBar.setMax(item.getDuration() * 1000);
        }
        
        updateGotoItem();
        updateMenuItems();
        
        // When the service is on this track, buttons, progress and status follow its state by the
        // same rules as the state broadcasts.
        if (audioService != null && isCurrentTrackPlaying())
        {
          updateButtons(audioService.isPlaying());
          PlayerState audioState = audioService.getState();
          if (audioState == PlayerState.Playing)
          {
            updateProgress();
            startProgressUpdates();
            updateStatus(resolveStatus(getCurrentUrl(), CacheState.PLAYING));
          }
          else if (audioState == PlayerState.Paused)
          {
            stopProgressUpdates();
            updateStatus(CacheState.PAUSED);
          }
          else if (audioState == PlayerState.Stopped)
          {
            resetProgress();
            startProgressUpdates();
            updateStatus(resolveStatus(getCurrentUrl(), CacheState.STOPPED));
          }
          else if (audioState == PlayerState.Preparing)
          {
            startProgressUpdates();
            boolean setSpinner = false;
            if (playlist != null)
            {
              AudioItem currentItem = playlist.getItem(currentTrack);
              if (currentItem != null && currentItem.isRemote())
              {
                setSpinner = audioCache == null || !audioCache.isCached(currentItem.getUri());
              }
            }
            if (setSpinner)
              setStatusText(getString(R.string.buffering));
          }
        }
        
        String screenName = "Podcast (" + MenuHelper.getTitle(this, titleIndex) + ")";
      }
    }
  }
  
  /**
   * Toggles each download entry only when its visibility differs from what the cache now says, and
   * invalidates the menu once if anything changed. For example, a visible download entry for a
   * file that has just become cached is hidden.
   */
  final void updateMenuItems()
  {
    boolean requiresRefresh = false;
    
    if (audioCache != null && playlist != null)
    {
      String url = getCurrentUrl();
      AudioItem item = playlist.getItem(currentTrack);
      boolean enable = item != null && item.isRemote() && !audioCache.isCached(url);
      if (downloadItem != null)
      {
        boolean visible = downloadItem.isVisible();
        boolean change = visible != (enable && isDownloadable(url));
        if (change)
        {
          downloadItem.setVisible(!visible);
          requiresRefresh = true;
        }
      }
      if (cancelDownloadItem != null)
      {
        boolean visible = cancelDownloadItem.isVisible();
        // Here the cancel entry follows the DOWNLOADING status only.
        boolean change = visible != (enable && audioCache != null && audioCache.getStatus(url) == CacheState.DOWNLOADING);
        if (change)
        {
          cancelDownloadItem.setVisible(!visible);
          requiresRefresh = true;
        }
      }
      if (deleteItem != null)
      {
        boolean visible = deleteItem.isVisible();
        boolean change = visible != (item != null && item.isRemote() && audioCache.isCached(url));
        if (change)
        {
          deleteItem.setVisible(!visible);
          requiresRefresh = true;
        }
      } 
    }
    else  // Cache or playlist not available
    {
      // Without cache or playlist, every visible entry is hidden.
      if (downloadItem != null && downloadItem.isVisible())
      {
        downloadItem.setVisible(false);
        requiresRefresh = true;
      }
      if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
      {
        cancelDownloadItem.setVisible(false);
        requiresRefresh = true;
      }
      if (deleteItem != null && deleteItem.isVisible())
      {
        deleteItem.setVisible(false);
        requiresRefresh = true;
      }
    }
    // Make change effective if made
    if (requiresRefresh)
      invalidateOptionsMenu();    
  }
  
  /**
   * Visible when a service is bound, a track is shown, the service's URL is in this playlist and
   * the playlist's current index is another track; the menu is invalidated only on a change.
   */
  final void updateGotoItem()
  {
    if (gotoCurrentItem != null)
    {
      final boolean isActive = audioService != null;
      final boolean hasValidTrack = currentTrack != -1;
      final boolean firstTrackPlaying = isPlaylistActive(); 
      final boolean isCurrentTrackPlaying = playlist != null && playlist.getCurrentIndex() == currentTrack;
      
      final boolean oldState = gotoCurrentItem.isVisible();
      final boolean newState = isActive && hasValidTrack && firstTrackPlaying && !isCurrentTrackPlaying;
      if (oldState != newState)
      {
        gotoCurrentItem.setVisible(newState);
        invalidateOptionsMenu();
      }
    }
  }

  // The helpers below are nested here because the list screen and other families construct helpers
  // of the same names with their own screens.

  /** The play button, and the button area while not playing. */
  static final class PlayClickListener implements View.OnClickListener
  {
    final Podcast21086_Episode episode;

    PlayClickListener(Podcast21086_Episode episode)
    {
      this.episode = episode;
    }

    public final void onClick(View view)
    {
      // Plays in the default mode read in onStart.
      episode.playTrack(episode.streamMode);
    }
  }

  /** The pause button, and the button area while playing. */
  static final class PauseClickListener implements View.OnClickListener
  {
    final Podcast21086_Episode episode;

    PauseClickListener(Podcast21086_Episode episode)
    {
      this.episode = episode;
    }

    public final void onClick(View view)
    {
      // pausePlayback itself checks that the service is on the shown track.
      episode.pausePlayback();
    }
  }

  /**
   * Binds the episode screen to the audio service. The screen's playlist is handed over unless the
   * service is busy with another one; a screen opened without a playlist takes the service's own
   * when the service plays this podcast.
   */
  static final class AudioServiceConnection implements ServiceConnection
  {
    final Podcast21086_Episode episode;

    AudioServiceConnection(Podcast21086_Episode episode)
    {
      this.episode = episode;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to ServiceBinder; a null service leaves the bound flag false.
      episode.audioService = (AudioService) ((ServiceBinder) binder).getService();
      if (episode.audioService == null)
        return;
      episode.audioServiceBound = true;
      episode.updateProgress();
      Playlist servicePlaylist = episode.audioService.getPlaylist();
      // Three cases: an empty service playlist receives this screen's; a matching one replaces the
      // screen's copy so both share one object; a different one is replaced only when it is not
      // preparing, playing or paused.
      if (episode.playlist != null)
      {
        if (servicePlaylist == null || servicePlaylist.size() == 0)
        {
          episode.audioService.setPlaylist(episode.playlist);
          episode.audioService.setPlayerType(2);
        }
        else if (episode.playlist.matches(servicePlaylist))
          episode.playlist = servicePlaylist;
        else
        {
          PlayerState state = servicePlaylist.getPlayerState();
          if (state != PlayerState.Preparing && state != PlayerState.Playing && state != PlayerState.Paused)
          {
            episode.audioService.setPlaylist(episode.playlist);
            episode.audioService.setPlayerType(2);
          }
        }
        // Invalidated so the go-to item is reconsidered now that the service is known.
        episode.invalidateOptionsMenu();
        // A paused track shown here blinks its time.
        AudioItem currentItem = episode.playlist.getCurrentItem();
        if (episode.playlist.getCurrentIndex() == episode.currentTrack &&
            episode.audioService.getState() == PlayerState.Paused &&
            currentItem != null && currentItem.isSameAs(episode.audioService.getCurrentItem()))
          episode.stopProgressUpdates();
      }
      else if (servicePlaylist != null && servicePlaylist.size() > 0 && episode.audioService.getPlayerType() == 2)
      {
        // The service's playlist is adopted only if it names this class as its owner, or its
        // source name occurs in the class name.
        String className = episode.getClass().getName();
        if (className.equals(servicePlaylist.getOwnerClassName()) ||
            className.contains(servicePlaylist.getSourceName()))
        {
          episode.playlist = servicePlaylist;
          episode.showTrack(servicePlaylist.getCurrentIndex());
        }
      }
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      // Clears the reference so every null check treats the service as gone.
      episode.audioServiceBound = false;
      episode.audioService = null;
    }
  }

  /**
   * Binds the cache service, loads this podcast's cache file and shows the shown track's status and
   * saved position.
   */
  static final class AudioCacheConnection implements ServiceConnection
  {
    final Podcast21086_Episode episode;

    AudioCacheConnection(Podcast21086_Episode episode)
    {
      this.episode = episode;
    }

    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The cache file is loaded before the shown track's status is read.
      episode.audioCache = (AudioCacheService) ((ServiceBinder) binder).getService();
      episode.cacheBound = true;
      // The list screen loads this same file name.
      episode.audioCache.loadCache("Podcast21086_cache.dat");
      if (episode.playlist != null)
      {
        AudioItem item = episode.playlist.getItem(episode.currentTrack);
        if (item != null)
        {
          String url = item.getUri();
          episode.updateStatusFor(url);
          // The saved position is shown unless the player is on this track.
          boolean onThisTrack = episode.audioService != null &&
            episode.playlist.containsUrl(episode.audioService.getCurrentUrl()) &&
            episode.audioService.getTrackIndex() == episode.currentTrack;
          if (!onThisTrack)
            episode.restoreProgress(url);
        }
      }
      // Menu entries are refreshed even without a playlist, which hides them.
      episode.updateMenuItems();
    }

    public final void onServiceDisconnected(ComponentName name)
    {
      // With the reference cleared, actions fall back to intents and download entries hide on the
      // next refresh.
      episode.cacheBound = false;
      episode.audioCache = null;
    }
  }

  /** Moves the seek bar with the player, again every second while playing. */
  static final class ProgressRunnable implements Runnable
  {
    final Podcast21086_Episode episode;

    ProgressRunnable(Podcast21086_Episode episode)
    {
      this.episode = episode;
    }

    public final void run()
    {
      AudioService service = episode.audioService;
      // The loop ends once onStop has cleared the seek bar or the service is unbound.
      if (episode.seekBar == null || service == null)
        return;
      if (service.isPlaying() || service.isPaused())
      {
        // Only the shown track moves the bar, but the loop keeps going while another track plays.
        if (episode.playlist != null && episode.playlist.containsUrl(service.getCurrentUrl()) &&
            service.getTrackIndex() == episode.currentTrack)
        {
          int position = service.getPosition();
          if (position > 0)
          {
            episode.seekBar.setProgress(position);
            episode.setCurrentTime(TimeFormatter.formatMillis(position));
          }
          else
          {
            episode.seekBar.setProgress(0);
            episode.setCurrentTime("0:00");
          }
        }
        // Reposting only while playing means a pause or stop ends the loop; updateProgress starts
        // it again.
        if (service.isPlaying())
          episode.seekBar.postDelayed(episode.progressRunnable, 1000);
      }
    }
  }

  /**
   * A drag of the seek bar seeks the player when it is on the shown track; the time and the saved
   * position follow either way.
   */
  static final class SeekBarListener implements SeekBar.OnSeekBarChangeListener
  {
    final Podcast21086_Episode episode;

    SeekBarListener(Podcast21086_Episode episode)
    {
      this.episode = episode;
    }

    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
      // Only user drags act, so programmatic setProgress calls never seek.
      if (fromUser && episode.audioService != null)
      {
        // The player seeks only when it is on the shown track; otherwise the drag just sets the
        // position the next play request sends as SEEK_TO.
        if (episode.playlist != null && episode.playlist.containsUrl(episode.audioService.getCurrentUrl()) &&
            episode.audioService.getTrackIndex() == episode.currentTrack)
          episode.audioService.seekTo(progress);
        episode.setCurrentTime(TimeFormatter.formatMillis(progress));
        // The dragged position is saved in the cache under the shown URL.
        if (episode.audioCache != null)
          episode.audioCache.setProgress(episode.getCurrentUrl(), progress);
      }
    }

    public final void onStartTrackingTouch(SeekBar seekBar)
    {
    }

    public final void onStopTrackingTouch(SeekBar seekBar)
    {
    }
  }
}
