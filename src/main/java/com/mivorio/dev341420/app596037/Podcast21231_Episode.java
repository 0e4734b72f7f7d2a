/*
 * Shows one episode from the current playlist and controls its playback and offline caching. It
 * binds to AudioService and AudioCacheService in onStart and unbinds in onStop. While bound,
 * methods call the services directly; otherwise they fall back to sending action intents with
 * startService or skip the work. Three receivers registered in onStart feed service broadcasts
 * back into package-visible methods such as setStatus, updateDownloadMenu and setupSeekBar.
 * playlist and currentTrackIndex together pick the shown item: showTrack sets them and redraws the
 * views, and getCurrentUri turns them into the URI that service calls and broadcasts are matched
 * against.
 */
package com.mivorio.dev341420.app596037;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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

public class Podcast21231_Episode extends SherlockActivity {
   /**
    * Gates the download entries in the context menu and the download, cancel and delete options in
    * onPrepareOptionsMenu. It starts true and is not changed in this class.
    */
   private static boolean offlineEnabled = true;
   /**
    * Shared by all instances; onCreate asks it for the "gallery" value used to style the action
    * bar.
    */
   private static ThemeHelper themeHelper = new ThemeHelper();
   /**
    * -1 until onCreate resolves it. A value of 0 or more makes the action bar use MenuHelper's
    * title for it instead of app_name.
    */
   int appNameId = -1;
   /**
    * Package-visible so the receivers can read it; loaded from Podcast21231_PlaylistManager in
    * onStart, onNewIntent or onCreate.
    */
   Playlist playlist;
   /**
    * Index of the shown item, -1 when none. showTrack changes it only when the playlist has an
    * item there, and onSaveInstanceState keeps it under "Track".
    */
   int currentTrackIndex = -1;
   /**
    * Private and read only in onCreateOptionsMenu, where false removes the share item.
    */
   private boolean hasShareMenu = false;
   /**
    * These four items are captured in onCreateOptionsMenu and stay null until the menu exists,
    * which is why every update checks them for null.
    */
   private MenuItem downloadItem;
   private MenuItem cancelDownloadItem;
   private MenuItem deleteItem;
   private MenuItem gotoCurrentTrackItem;
   private ImageView backgroundImage;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private View buttonsView;
   /**
    * View fields are looked up lazily on first use. statusText and seekBar are cleared in onStop
    * and found again afterwards.
    */
   private TextView statusText;
   SeekBar seekBar;
   /**
    * The cache and file downloader receivers look this up and show or hide it; this class does
    * not.
    */
   ProgressBar downloadProgress;
   TextView currentTimeText;
   private TextView totalTimeText;
   /**
    * Each receiver is created and registered in onStart, then unregistered and nulled in onStop;
    * null means not registered.
    */
   private Podcast21231_Episode$AudioServiceReceiver audioServiceReceiver;
   private Podcast21231_Episode$FileDownloaderReceiver fileDownloaderReceiver;
   private Podcast21231_Episode$AudioCacheServiceReceiver cacheReceiver;
   /**
    * serviceBinding marks a bindService call in flight. onStop unbinds when either flag is set and
    * clears both, along with audioService.
    */
   boolean serviceBound;
   private boolean serviceBinding;
   /**
    * Mode used by the context menu's play item. STREAM is only the initial value; onStart replaces
    * it from PodcastPreferences.
    */
   PlayMode playMode = PlayMode.STREAM;
   AudioService audioService;
   /**
    * The cache receiver posts a delayed refresh on this handler after a delete.
    */
   final Handler uiHandler = new Handler();
   /**
    * setPlayPauseVisible puts one of these two listeners on the buttons container, depending on
    * whether playback is running. onCreate also sets them on the play and pause buttons.
    */
   private DownloadClickListener playClickListener =
      new DownloadClickListener(this, (byte) 0);
   private PlayClickListener4 pauseClickListener =
      new PlayClickListener4(this, (byte) 0);
   /**
    * Passed to bindService for AudioService and to unbindService in onStop; both calls must use
    * the same object.
    */
   private ServiceConnection audioServiceConnection =
      new EpisodeCacheConnection2(this);
   private ServiceConnection cacheServiceConnection =
      new EpisodeCacheServiceConnection(this);
   /**
    * Null whenever the cache service isn't bound. Most methods then fall back to intents or skip
    * cache work.
    */
   AudioCacheService cacheService;
   boolean cacheBound;
   private boolean cacheBinding;
   boolean blinkVisible;
   /**
    * stopProgressTimer starts this ticker, and startProgressTimer stops it.
    */
   private ProgressTicker screenKeeper =
      new ProgressTicker(new EpisodeBlinkRunnable2(this));
   /**
    * Posted on the seek bar one second after setupSeekBar finds the player running.
    */
   Runnable progressUpdater = new EpisodeProgressUpdater2(this);

   /**
    * The findItem check keeps an id from being added twice to the same context menu.
    */
   private static void addMenuItem(ContextMenu menu, int itemId, int titleRes) {
      if (menu.findItem(itemId) == null) {
         menu.add(0, itemId, 0, titleRes);
      }

   }

   /**
    * Looks the seek bar up only while the field is null. Callers test the return value and then
    * use the field directly.
    */
   final SeekBar getSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      return this.seekBar;
   }

   /**
    * Returns the cache service's state for uri, unless that state is NONE or the service is
    * unbound; then fallback is returned. For example, DOWNLOADED in the cache with fallback
    * PLAYING gives DOWNLOADED, and NONE gives PLAYING.
    */
   final CacheState resolveStatus(String uri, CacheState fallback) {
      CacheState none = CacheState.NONE;
      CacheState status;
      if (this.cacheService != null) {
         status = this.cacheService.getStatus(uri);
      } else {
         status = CacheState.NONE;
      }

      if (status != none) {
         fallback = status;
      }

      return fallback;
   }

   /**
    * Shows the playlist item at index and records it as current; a null playlist or a missing item
    * leaves everything unchanged. After filling title, position, date, description and artist, it
    * reloads the status and saved progress from the cache. When the audio service is on this very
    * track, it then applies the player state the same way the audio service receiver does.
    */
   void showTrack(int index) {
      if (this.playlist != null) {
         AudioItem item = this.playlist.getItem(index);
         if (item != null) {
            this.currentTrackIndex = index;
            String title = item.getTitle();
            String description = item.getDescription();
            String dateText;
            if (item.getDate() != null && item.getDate().length() > 0) {
               // A parsable date becomes a relative span at minute resolution with abbreviated
               // wording; an unparsable one is shown as the raw string.
               Date date = DateParser.parse(item.getDate());
               Date now = new Date();
               if (date != null) {
                  dateText = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
               } else {
                  dateText = item.getDate();
               }
            } else {
               dateText = "";
            }

            TextView titleView = (TextView)this.findViewById(R.id.title_text);
            if (titleView != null) {
               titleView.setText(title);
            }

            TextView trackView = (TextView)this.findViewById(R.id.track_text);
            String trackText;
            if (this.currentTrackIndex != -1 && this.playlist != null) {
               // The position is one-based: index 2 in a 10-item playlist fills the x_of_y string
               // with 3 and 10.
               trackText = this.getString(R.string.x_of_y, new Object[]{Integer.valueOf(this.currentTrackIndex + 1), Integer.valueOf(this.playlist.size())});
               if (trackView != null) {
                  trackView.setText(trackText);
                  trackView.setVisibility(View.VISIBLE);
               }
            } else if (trackView != null) {
               trackView.setVisibility(View.GONE);
            }

            TextView dateView = (TextView)this.findViewById(R.id.date_text);
            if (dateText != null && dateText.length() > 0) {
               if (dateView != null) {
                  dateView.setText(dateText);
                  dateView.setVisibility(View.VISIBLE);
               }
            } else if (dateView != null) {
               dateView.setVisibility(View.GONE);
            }

            TextView descriptionView = (TextView)this.findViewById(R.id.description_text);
            if (descriptionView != null) {
               // A null description shows the no_description text instead of leaving the view
               // blank.
               if (description != null) {
                  descriptionView.setText(description);
               } else {
                  descriptionView.setText(this.getString(R.string.no_description));
               }
            }

            TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
            View artistLine = this.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.findViewById(R.id.artist_text);
            String artist = item.getArtist();
            // An empty artist hides the heading, divider line and text together.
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

            this.updateStatus(item.getUri());
            this.updateProgress(item.getUri());
            // Duration is in seconds but the seek bar works in milliseconds, so 90 s sets max
            // 90000. A duration of 0 or less leaves the total time and max unchanged.
            if (item.getDuration() > 0) {
               this.setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
               if (this.getSeekBar() != null) {
                  this.seekBar.setMax(item.getDuration() * 1000);
               }
            }

            // Both menu states depend on the newly shown track, so they are refreshed after every
            // switch.
            this.updateGotoItem();
            this.updateDownloadMenu();
            // The player's state is applied only when the bound service is on this playlist and
            // this index; otherwise the cache status set above remains.
            if (this.audioService != null && this.isCurrentTrackActive()) {
               this.setPlayPauseVisible(this.audioService.isPlaying());
               PlayerState state = this.audioService.getState();
               if (state == PlayerState.Playing) {
                  this.setupSeekBar();
                  this.startProgressTimer();
                  this.setStatus(this.resolveStatus(this.getCurrentUri(), CacheState.PLAYING));
               } else if (state == PlayerState.Paused) {
                  this.stopProgressTimer();
                  this.setStatus(CacheState.PAUSED);
               } else if (state == PlayerState.Stopped) {
                  this.resetSeekBar();
                  this.startProgressTimer();
                  this.setStatus(this.resolveStatus(this.getCurrentUri(), CacheState.STOPPED));
               } else if (state == PlayerState.Preparing) {
                  this.startProgressTimer();
                  if (this.playlist != null) {
                     AudioItem currentItem = this.playlist.getItem(this.currentTrackIndex);
                     if (currentItem != null && currentItem.isRemote() && (this.cacheService == null || !this.cacheService.isCached(currentItem.getUri()))) {
                        this.setStatusText(this.getString(R.string.buffering));
                     }
                  }
               }
            }

            String podcastLabel = "Podcast (" + MenuHelper.getTitle(this, this.appNameId) + ")";
         }
      }

   }

   /**
    * startService goes first, so the command is delivered whether or not the activity is bound.
    * Binding happens only once; if already bound, only the seek bar is refreshed.
    */
   void startAudioService(Intent intent) {
      this.startService(intent);
      if (!this.serviceBound) {
         this.serviceBinding = true;
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
         this.setupSeekBar();
      }
   }

   /**
    * STOPPED and READY clear the text; every other state shows its label.
    */
   void setStatus(CacheState status) {
      if (this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if (this.statusText != null) {
         if (status != CacheState.STOPPED && status != CacheState.READY) {
            this.statusText.setText(status.getLabel(this));
         } else {
            this.statusText.setText("");
         }
      }

   }

   /**
    * Plays the shown item when the index is valid. Local, asset and stream-only items play right
    * away. Remote items need the cache service: a cached item plays from the cache, an uncached
    * one streams in STREAM mode, and in any other mode it is downloaded if canDownload allows.
    * Items of none of these kinds are left alone. Each path stores the seek bar position as the
    * item's progress before acting.
    */
   private void startPlayback(PlayMode mode) {
      if (this.playlist != null && this.playlist.isValidIndex(this.currentTrackIndex)) {
         if (this.audioService != null) {
            // The bound service gets this playlist with player type 2, so its later STATE_CHANGED
            // broadcasts pass the receiver's player type test.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.setPlayerType(2);
            this.audioService.setAutoPlay(true);
         }

         AudioItem item = this.playlist.getItem(this.currentTrackIndex);
         if (item != null) {
            if (!item.isLocal() && !item.isAsset() && !item.isStreamOnly()) {
               // Reached only for items that are not local, not assets and not stream-only; of
               // those, only remote items go on.
               if (!item.isStreamOnly() && item.isRemote()) {
                  if (this.cacheService != null) {
                     Intent intent;
                     if (this.cacheService.isCached(item.getUri())) {
                        intent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", this.currentTrackIndex);
                        intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                        int seekTo = this.getSeekPosition();
                        intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekTo);
                        this.cacheService.setProgress(item.getUri(), seekTo);
                        // The label is STREAMING only if the service is already streaming this
                        // same file; otherwise it is PLAYING.
                        if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isStreaming()) {
                           this.setStatus(CacheState.STREAMING);
                        } else {
                           this.setStatus(CacheState.PLAYING);
                        }

                        this.startAudioService(intent);
                     } else if (mode == PlayMode.STREAM) {
                        intent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                        intent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", this.currentTrackIndex);
                        intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
                        int seekTo = this.getSeekPosition();
                        intent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekTo);
                        this.cacheService.setProgress(item.getUri(), seekTo);
                        // The reverse of the cached case: STREAMING unless the service is already
                        // playing this file from a local copy.
                        if (this.audioService != null && this.isCurrentFile(this.audioService.getCurrentItem().getUri()) && this.audioService.isPlayingLocalFile()) {
                           this.setStatus(CacheState.PLAYING);
                        } else {
                           this.setStatus(CacheState.STREAMING);
                        }

                        this.startAudioService(intent);
                     } else if (this.canDownload(item.getUri())) {
                        String uri = item.getUri();
                        if (uri != null && uri.length() > 0) {
                           if (StorageChecker.isExternalStorageAvailable()) {
                              this.cacheService.setProgress(item.getUri(), this.getSeekPosition());
                              // The last argument is true here, as in the context menu's
                              // download-and-play item, whose intent fallback sets AUTOPLAY true.
                              // A false return shows an error toast.
                              if (!this.cacheService.startDownload(uri, false, true)) {
                                 Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                              }
                           } else {
                              Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                           }
                        }
                     }
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                  }
               }
            } else {
               // Local, asset and stream-only items skip the cache check; their progress is stored
               // only if the cache service happens to be bound.
               Intent playIntent = new Intent("com.mivorio.dev341420.app596037.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
               playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX", this.currentTrackIndex);
               playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
               int seekTo = this.getSeekPosition();
               playIntent.putExtra("com.mivorio.dev341420.app596037.extra.SEEK_TO", seekTo);
               if (this.cacheService != null) {
                  this.cacheService.setProgress(item.getUri(), seekTo);
               }
               this.setStatus(CacheState.PLAYING);
               this.startAudioService(playIntent);
            }
         }
      }

   }

   /**
    * When playing, pause is shown and play hidden, and the reverse when not. The buttons container
    * gets the listener that belongs to the visible button.
    */
   void setPlayPauseVisible(boolean playing) {
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if (this.buttonsView != null) {
         View.OnClickListener listener;
         if (playing) {
            listener = this.pauseClickListener;
         } else {
            listener = this.playClickListener;
         }

         this.buttonsView.setOnClickListener(listener);
      }

      if (this.playButton != null) {
         ImageButton button = this.playButton;
         int visibility;
         if (playing) {
            visibility = View.GONE;
         } else {
            visibility = View.VISIBLE;
         }

         button.setVisibility(visibility);
      }

      if (this.pauseButton != null) {
         ImageButton button = this.pauseButton;
         int visibility;
         if (playing) {
            visibility = View.VISIBLE;
         } else {
            visibility = View.GONE;
         }

         button.setVisibility(visibility);
      }

   }

   /**
    * False while unbound; otherwise true unless the cache reports QUEUED, DOWNLOADING, DOWNLOADED
    * or PLAYING.
    */
   private boolean canDownload(String uri) {
      boolean result = false;
      if (this.cacheService != null) {
         CacheState status = this.cacheService.getStatus(uri);
         if (status != CacheState.QUEUED && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING) {
            result = true;
         }
      }

      return result;
   }

   /**
    * True when the bound service holds a playlist matching this one, whatever track it is on.
    */
   private boolean isPlaylistActive() {
      boolean result;
      if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist())) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True only for QUEUED or DOWNLOADING; false while unbound.
    */
   private boolean isDownloading(String uri) {
      boolean result = false;
      if (this.cacheService != null) {
         CacheState status = this.cacheService.getStatus(uri);
         if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Like isPlaylistActive, but the service must also be on the shown index. A true result
    * guarantees audioService is non-null.
    */
   private boolean isCurrentTrackActive() {
      boolean result;
      if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * Null or empty never match, so the empty URI that getCurrentUri returns when nothing is shown
    * can't match an empty broadcast extra.
    */
   final boolean isCurrentFile(String uri) {
      boolean result = false;
      if (uri != null) {
         if (uri.length() <= 0) {
            return result;
         }

         if (uri.equals(this.getCurrentUri())) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Acts only when the service is on this track. The cache is told PAUSED first, then the PAUSE
    * action is delivered to the service through startService.
    */
   final void pausePlayback() {
      if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex) {
         if (this.cacheService != null) {
            this.cacheService.setStatus(this.getCurrentUri(), CacheState.PAUSED);
         }

         Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
         this.startService(intent);
      }

   }

   final void setStatusText(String text) {
      if (this.statusText == null) {
         this.statusText = (TextView)this.findViewById(R.id.status_text);
      }

      if (this.statusText != null) {
         this.statusText.setText(text);
      }

   }

   /**
    * The seek bar's progress in milliseconds, or 0 when the seek bar isn't in the layout.
    */
   private int getSeekPosition() {
      int position;
      if (this.getSeekBar() != null) {
         position = this.seekBar.getProgress();
      } else {
         position = 0;
      }

      return position;
   }

   /**
    * Does nothing while the cache service is unbound, so the status text keeps its old value.
    */
   final void updateStatus(String uri) {
      if (this.cacheService != null) {
         this.setStatus(this.cacheService.getStatus(uri));
      }

   }

   /**
    * Returns an empty string, not null, when there is no playlist or no item at the index; callers
    * compare against it with equals.
    */
   final String getCurrentUri() {
      String uri;
      if (this.playlist != null && this.playlist.getItem(this.currentTrackIndex) != null) {
         uri = this.playlist.getItem(this.currentTrackIndex).getUri();
      } else {
         uri = "";
      }

      return uri;
   }

   /**
    * Only a stored progress above 0 moves the seek bar, so a fresh item leaves it where it is.
    */
   final void updateProgress(String uri) {
      if (this.cacheService != null) {
         int progress = this.cacheService.getProgress(uri);
         if (progress > 0 && this.getSeekBar() != null) {
            this.seekBar.setProgress(progress);
            this.setCurrentTime(TimeFormatter.formatMillis(progress));
         }
      }

   }

   /**
    * Visible only when the bound service plays this playlist, a track is shown and the playlist's
    * current index differs from it. The menu is invalidated only when visibility actually flips,
    * so it isn't rebuilt on every state broadcast.
    */
   final void updateGotoItem() {
      if (this.gotoCurrentTrackItem != null) {
         boolean visible = true;
         boolean wasVisible = this.gotoCurrentTrackItem.isVisible();
         if (this.audioService == null || this.currentTrackIndex == -1 || !this.isPlaylistActive()
               || (this.playlist != null && this.playlist.getCurrentIndex() == this.currentTrackIndex)) {
            visible = false;
         }

         if (wasVisible != visible) {
            this.gotoCurrentTrackItem.setVisible(visible);
            this.invalidateOptionsMenu();
         }
      }

   }

   private void setTotalTime(String text) {
      if (this.totalTimeText == null) {
         this.totalTimeText = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeText != null) {
         this.totalTimeText.setText(text);
      }

   }

   /**
    * Recomputes the download, cancel and delete items for the shown URI and invalidates the menu
    * only if one of them changed. Download needs a remote, uncached item that canDownload allows;
    * cancel needs that item in DOWNLOADING state; delete needs it cached. Without the cache
    * service or the playlist, all three are hidden.
    */
   final void updateDownloadMenu() {
      boolean deleteVisible = false;
      boolean changed;
      if (this.cacheService != null && this.playlist != null) {
         String uri = this.getCurrentUri();
         AudioItem item = this.playlist.getItem(this.currentTrackIndex);
         boolean downloadable;
         if (item != null && item.isRemote() && !this.cacheService.isCached(uri)) {
            downloadable = true;
         } else {
            downloadable = false;
         }

         if (this.downloadItem != null) {
            boolean wasVisible = this.downloadItem.isVisible();
            boolean visible;
            if (downloadable && this.canDownload(uri)) {
               visible = true;
            } else {
               visible = false;
            }

            if (wasVisible != visible) {
               this.downloadItem.setVisible(visible);
               changed = true;
            } else {
               changed = false;
            }
         } else {
            changed = false;
         }

         if (this.cancelDownloadItem != null) {
            boolean wasVisible = this.cancelDownloadItem.isVisible();
            boolean visible;
            // Only the DOWNLOADING state makes cancel visible in this method.
            if (downloadable && (this.cacheService != null && this.cacheService.getStatus(uri) == CacheState.DOWNLOADING)) {
               visible = true;
            } else {
               visible = false;
            }

            if (wasVisible != visible) {
               this.cancelDownloadItem.setVisible(visible);
               changed = true;
            }
         }

         if (this.deleteItem != null) {
            boolean wasVisible = this.deleteItem.isVisible();
            // The cached check uses the current URI whether or not the item is remote.
            if (this.cacheService.isCached(this.getCurrentUri())) {
               deleteVisible = true;
            }

            if (wasVisible != deleteVisible) {
               this.deleteItem.setVisible(deleteVisible);
               changed = true;
            }
         }
      } else {
         if (this.downloadItem != null && this.downloadItem.isVisible()) {
            this.downloadItem.setVisible(false);
            changed = true;
         } else {
            changed = false;
         }

         if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
            this.cancelDownloadItem.setVisible(false);
            changed = true;
         }

         if (this.deleteItem != null && this.deleteItem.isVisible()) {
            this.deleteItem.setVisible(false);
            changed = true;
         }
      }

      // changed is true if any of the three items flipped. For example, a finished download hides
      // cancel and shows delete, and the menu is invalidated once.
      if (changed) {
         this.invalidateOptionsMenu();
      }

   }

   final void setCurrentTime(String text) {
      if (this.currentTimeText == null) {
         this.currentTimeText = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeText != null) {
         this.currentTimeText.setText(text);
      }

   }

   /**
    * Sets progress to 0 and the time text to "0:00", looking up the seek bar itself instead of
    * going through getSeekBar.
    */
   final void resetSeekBar() {
      if (this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if (this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTime("0:00");
   }

   /**
    * Always looks the seek bar up again instead of using the cached field, and does nothing until
    * audioService is bound. When the service is prepared and on this track, max, position and
    * total time come from the player in milliseconds. Otherwise the progress saved in the cache is
    * restored, or 0 is used. Each call reinstalls the change listener and syncs the play/pause
    * buttons.
    */
   final void setupSeekBar() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null && this.audioService != null) {
         AudioItem item = null;
         boolean currentTrack;
         if (this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.audioService.getTrackIndex() == this.currentTrackIndex) {
            currentTrack = true;
         } else {
            currentTrack = false;
         }

         if (this.audioService.isPrepared() && currentTrack) {
            this.seekBar.setMax(this.audioService.getDuration());
            int position = this.audioService.getPosition();
            if (position > 0) {
               this.seekBar.setProgress(position);
               this.setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
               this.seekBar.setProgress(0);
               this.setCurrentTime("0:00");
            }

            int duration = this.audioService.getDuration();
            if (duration > 0) {
               this.setTotalTime(TimeFormatter.formatMillis(duration));
            } else {
               this.setTotalTime("0:00");
            }

            if (this.audioService.isPlaying()) {
               // Later position updates go through progressUpdater, first posted one second from
               // now.
               this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
         } else {
            if (this.playlist != null) {
               item = this.playlist.getItem(this.currentTrackIndex);
            }

            if (this.cacheService != null && item != null) {
               int progress = this.cacheService.getProgress(item.getUri());
               if (progress > 0) {
                  this.seekBar.setProgress(progress);
                  this.setCurrentTime(TimeFormatter.formatMillis(progress));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            } else {
               this.seekBar.setProgress(0);
            }
         }

         this.seekBar.setOnSeekBarChangeListener(new SeekBarListener3(this));
         boolean playing;
         // If the service is playing a different track, the play button still shows here.
         if (this.audioService.isPlaying() && currentTrack) {
            playing = true;
         } else {
            playing = false;
         }

         this.setPlayPauseVisible(playing);
      }

   }

   /**
    * Called when playback pauses.
    */
   final void stopProgressTimer() {
      if (this.screenKeeper != null) {
         this.screenKeeper.start();
      }

   }

   /**
    * Needs currentTimeText, which only setCurrentTime assigns; before the first time update this
    * does nothing.
    */
   final void startProgressTimer() {
      if (this.screenKeeper != null && this.currentTimeText != null) {
         this.screenKeeper.stop();
         this.currentTimeText.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Reports to ActivityTracker before closing the screen.
    */
   public void onBackPressed() {
      ActivityTracker.onBackPressed(this);
      this.finish();
   }

   /**
    * Handles ids 11 to 19, which onCreateContextMenu adds; context menus deliver the platform
    * MenuItem, not the Sherlock type. Download, delete and cancel use the bound cache service when
    * there is one. When it isn't bound, download and delete send intents to AudioCacheService, and
    * cancel does nothing.
    */
   public boolean onContextItemSelected(android.view.MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case 11:
            // 11 downloads and then plays: with the service bound the last argument is true, and
            // when unbound the AUTOPLAY extra is true.
            if (this.cacheService != null) {
               this.cacheService.startDownload(this.getCurrentUri(), false, true);
            } else {
               Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", this.getCurrentUri());
               intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
               this.startService(intent);
            }
            break;
         // 12 only downloads, passing false in the same places.
         case 12:
            if (this.cacheService != null) {
               this.cacheService.startDownload(this.getCurrentUri(), false, false);
            } else {
               Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", this.getCurrentUri());
               intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
               this.startService(intent);
            }
            break;
         case 13:
            if (this.cacheService != null) {
               this.cacheService.cancelDownload(this.getCurrentUri());
            }
            break;
         // 14 always streams; 15 uses the mode read from preferences.
         case 14:
            this.startPlayback(PlayMode.STREAM);
            break;
         case 15:
            this.startPlayback(this.playMode);
            break;
         // 16 pauses only when the shown track is the one the service is on.
         case 16:
            if (this.isCurrentTrackActive()) {
               this.pausePlayback();
            }
            break;
         // 17 stops the service whenever it holds this playlist, even if it is on another track.
         case 17:
            if (this.isPlaylistActive()) {
               Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
               this.startService(intent);
            }
            break;
         // 18 rewinds; isPlaylistActive ensures audioService is non-null. The stored progress is
         // reset for the playlist's current item, and the seek bar is cleared only if that is the
         // shown track.
         case 18:
            if (this.isPlaylistActive()) {
               this.audioService.seekTo(0);
               if (this.cacheService != null && this.playlist != null) {
                  AudioItem currentItem = this.playlist.getCurrentItem();
                  if (currentItem != null) {
                     this.cacheService.setProgress(currentItem.getUri(), 0);
                  }
               }

               if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }
            break;
         case 19:
            if (this.cacheService != null) {
               this.cacheService.deleteItem(this.getCurrentUri());
            } else {
               Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", this.getCurrentUri());
               this.startService(intent);
            }
            break;
         default:
            handled = super.onContextItemSelected(item);
         }

      return handled;
   }

   /**
    * Sets up the layout, status colour, click and long-press handling on the play controls, action
    * bar title and background. The track index is restored from savedState. Showing a track here
    * needs a playlist already loaded; otherwise onStart shows it.
    */
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      this.setContentView(R.layout.podcast_episode_podcast21231);
      TextView statusView = (TextView)this.findViewById(R.id.status_text);
      if (statusView != null) {
         String color = "#bebebe";

         // parseColor throws IllegalArgumentException on a malformed string, in which case the
         // layout's colour is kept.
         try {
            statusView.setTextColor(android.graphics.Color.parseColor(color));
         } catch (IllegalArgumentException e) {
            ;
         }
      }

      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this.playClickListener);
         // Registering for a context menu makes a long press on these controls open the menu built
         // in onCreateContextMenu.
         this.registerForContextMenu(this.playButton);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this.pauseClickListener);
         this.registerForContextMenu(this.pauseButton);
      }

      if (this.buttonsView == null) {
         this.buttonsView = this.findViewById(R.id.buttons);
      }

      if (this.buttonsView != null) {
         this.registerForContextMenu(this.buttonsView);
      }

      if (this.appNameId == -1) {
         // Resolved once; -1 means it hasn't been looked up yet.
         this.appNameId = MenuHelper.getThemeId(this, "com.mivorio.dev341420.app596037.Podcast21231");
      }

      ActionBar actionBar = this.getSupportActionBar();
      if (actionBar != null) {
         MenuHelper.setupActionBar(actionBar, true, themeHelper.lookup(this, "gallery"));
         if (this.appNameId >= 0) {
            MenuHelper.setActionBarTitle(actionBar, MenuHelper.getTitle(this, this.appNameId));
         } else {
            MenuHelper.setActionBarTitle(actionBar, this.getString(R.string.app_name));
         }
      }

      this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
      if (this.backgroundImage != null) {
         ImageHelper.loadImage(this.backgroundImage, this.getResources(), R.drawable.podcast21231_background_image);
      }

      if (savedState != null) {
         this.currentTrackIndex = savedState.getInt("Track");
         if (this.playlist != null && this.currentTrackIndex != -1) {
            this.showTrack(this.currentTrackIndex);
         }
      }

      // With no restored index, the launching intent's TRACK_INDEX picks the track after the
      // playlist is reloaded from the manager.
      if (this.playlist != null && this.currentTrackIndex == -1) {
         Intent intent = this.getIntent();
         if (intent != null) {
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            this.playlist = Podcast21231_PlaylistManager.getCurrentPlaylist();
            this.showTrack(trackIndex);
         }
      }

      ActivityTracker.activityCreated(this);
      // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
      this.setVolumeControlStream(3);
   }

   /**
    * Builds the playback menu from the cache and player state; without the cache service or the
    * playlist, only the header is set. An item counts as downloadable when it is remote and not
    * cached.
    */
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      if (menu != null) {
         menu.setHeaderTitle(R.string.audio_context_menu_title);
         if (this.cacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.currentTrackIndex);
            boolean downloadable;
            if (item != null && item.isRemote() && !this.cacheService.isCached(this.getCurrentUri())) {
               downloadable = true;
            } else {
               downloadable = false;
            }

            if (downloadable) {
               if (offlineEnabled && this.canDownload(this.getCurrentUri())) {
                  addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                  addMenuItem(menu, 12, R.string.audio_context_menu_download);
               }

               if (this.isDownloading(this.getCurrentUri())) {
                  addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
               }

               String uri = this.getCurrentUri();
               if (this.cacheService != null) {
                  CacheState status = this.cacheService.getStatus(uri);
                  boolean streamable;
                  // Stream is offered only when the item is not already streaming, downloading,
                  // downloaded, playing or paused.
                  if (status != CacheState.STREAMING && status != CacheState.DOWNLOADING && status != CacheState.DOWNLOADED && status != CacheState.PLAYING && status != CacheState.PAUSED) {
                     streamable = true;
                  } else {
                     streamable = false;
                  }

                  if (streamable) {
                     addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                  }
               }

               // isCurrentTrackActive is checked first, so audioService is non-null when isPlaying
               // is called.
               if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            } else if (this.audioService != null) {
               if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
                  addMenuItem(menu, 15, R.string.audio_context_menu_play);
               }

               if (this.isCurrentTrackActive() && this.audioService.isPlaying()) {
                  addMenuItem(menu, 16, R.string.audio_context_menu_pause);
               }

               if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                  addMenuItem(menu, 17, R.string.audio_context_menu_stop);
               }
            } else if (!this.isCurrentTrackActive() || !this.audioService.isPlaying()) {
               addMenuItem(menu, 15, R.string.audio_context_menu_play);
            }

            // Uses the seek bar field as it stands; after onStop clears it, rewind is left out
            // until the bar is looked up again.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
               addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // cacheService is non-null in this block, since it is checked at the top.
            if (this.cacheService.isCached(this.getCurrentUri())) {
               addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
         }
      }

   }

   /**
    * Dialog id 0 comes from DialogFactory; other ids go to the platform.
    */
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 0:
            dialog = DialogFactory.createDialog(this);
            break;
         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   /**
    * Captures the menu items that later updates toggle, fills the share provider when sharing is
    * enabled, then adds the common items.
    */
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = this.getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_episode_options_menu, menu);
      this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
      this.downloadItem = menu.findItem(R.id.download);
      this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
      this.deleteItem = menu.findItem(R.id.delete);
      if (this.hasShareMenu) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
            if (actionProvider != null) {
               actionProvider.setShareHistoryFileName("share_history.xml");
               String shareText = this.getTitle().toString();
               if (this.playlist != null) {
                  AudioItem item = this.playlist.getItem(this.currentTrackIndex);
                  if (item != null) {
                     String title = item.getTitle();
                     String author = item.getArtist();
                     String album = item.getAlbum();
                     String dateString = item.getDate();
                     boolean hasAuthor;
                     if (author != null && author.length() > 0) {
                        hasAuthor = true;
                     } else {
                        hasAuthor = false;
                     }

                     boolean hasAlbum;
                     if (album != null && album.length() > 0) {
                        hasAlbum = true;
                     } else {
                        hasAlbum = false;
                     }

                     boolean hasDate;
                     if (dateString != null && dateString.length() > 0) {
                        hasDate = true;
                     } else {
                        hasDate = false;
                     }

                     String shareTitle;
                     // Author, album and date go in parentheses, separated by commas. For example,
                     // title "T", author "A" and album "B" give "T (A, B, date)", and a date alone
                     // gives "T (date)"; with none of them, the bare title is used.
                     if (hasAuthor || hasAlbum || hasDate) {
                        shareTitle = title + " (";
                        if (hasAuthor) {
                           shareTitle = shareTitle + author;
                           if (hasAlbum) {
                              shareTitle = shareTitle + ", " + album;
                           }

                           if (hasDate) {
                              Date date = DateParser.parse(dateString);
                              if (date != null) {
                                 shareTitle = shareTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                              }
                           }
                        } else if (hasAlbum) {
                           shareTitle = shareTitle + album;
                           if (hasDate) {
                              Date date = DateParser.parse(dateString);
                              if (date != null) {
                                 shareTitle = shareTitle + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                              }
                           }
                        }

                        if (hasDate && !hasAuthor && !hasAlbum) {
                           Date date = DateParser.parse(dateString);
                           if (date != null) {
                              shareTitle = shareTitle + DateUtils.formatDateTime(this, date.getTime(), 524304);
                           }
                        }

                        shareTitle = shareTitle + ")";
                     } else {
                        shareTitle = title;
                     }

                     // The item's URI follows the title after a space, and the whole text is
                     // placed into the listening_to string.
                     shareText = shareTitle + " ";
                     shareText = shareText + item.getUri();
                  } else {
                     // With no item at the index, the shared text is empty.
                     shareText = "";
                  }
               }

               Intent intent = new Intent("android.intent.action.SEND");
               intent.setType("text/plain");
               intent.putExtra("android.intent.extra.TEXT", this.getString(R.string.listening_to, new Object[]{shareText}));
               actionProvider.setShareIntent(intent);
            }
         }
      } else {
         // With sharing disabled, the inflated share item is removed.
         menu.removeItem(R.id.share);
      }

      MenuHelper.addCommonItems(inflater, menu, true);
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Drops the background drawable references once the activity is destroyed.
    */
   protected void onDestroy() {
      ActivityTracker.onDestroy(this);
      super.onDestroy();
      if (this.backgroundImage != null) {
         this.backgroundImage.setImageDrawable(null);
         this.backgroundImage.setBackgroundDrawable(null);
         this.backgroundImage = null;
      }

   }

   /**
    * Called when the running activity is launched again; setIntent makes later getIntent calls see
    * the new extras. The playlist is replaced only when the manager has one, and the track changes
    * only when TRACK_INDEX is given.
    */
   protected void onNewIntent(Intent intent) {
      if (intent != null) {
         this.setIntent(intent);
         Playlist currentPlaylist = Podcast21231_PlaylistManager.getCurrentPlaylist();
         if (currentPlaylist != null) {
            this.playlist = currentPlaylist;
         }

         int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
         if (trackIndex != -1) {
            this.showTrack(trackIndex);
         }
      }

   }

   /**
    * Handles the options menu; where the default case sits in the switch doesn't affect matching.
    * Unknown ids go to MenuHelper and then the superclass, and false is returned only if both
    * decline.
    */
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      switch (item.getItemId()) {
         case R.id.stop:
            if (this.isPlaylistActive()) {
               Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
               this.startService(intent);
            }
            break;
         default:
            if (!MenuHelper.handleMenuItem(this, item) && !super.onOptionsItemSelected(item)) {
               handled = false;
            }
            break;
         // This option never autoplays: false goes to the service, or AUTOPLAY false to the
         // intent.
         case R.id.download:
            if (this.cacheService != null) {
               this.cacheService.startDownload(this.getCurrentUri(), false, false);
            } else {
               Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", this.getCurrentUri());
               intent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
               this.startService(intent);
            }
            break;
         case R.id.cancel_download:
            if (this.cacheService != null) {
               this.cacheService.cancelDownload(this.getCurrentUri());
            }
            break;
         // Jumps to the playlist's current index; an index of -1, or no playlist, shows a toast
         // instead.
         case R.id.goto_current_track:
            if (this.playlist != null) {
               int currentIndex = this.playlist.getCurrentIndex();
               if (currentIndex != -1) {
                  this.showTrack(currentIndex);
               } else {
                  Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
         case R.id.rewind:
            if (this.isPlaylistActive()) {
               this.audioService.seekTo(0);
               if (this.cacheService != null && this.playlist != null) {
                  AudioItem currentItem = this.playlist.getCurrentItem();
                  if (currentItem != null) {
                     this.cacheService.setProgress(currentItem.getUri(), 0);
                  }
               }

               if (this.getSeekBar() != null && this.isCurrentTrackActive()) {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }
            }
            break;
         case R.id.delete:
            if (this.cacheService != null) {
               this.cacheService.deleteItem(this.getCurrentUri());
            } else {
               Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
               intent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", this.getCurrentUri());
               this.startService(intent);
            }
            break;
         case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            this.startActivity(intent);
      }

      return handled;
   }

   protected void onPause() {
      ActivityTracker.onPause(this);
      super.onPause();
   }

   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
   }

   /**
    * Sets the visibility of every tracked item each time the menu is prepared, using the same
    * rules as updateDownloadMenu; the download items also require offlineEnabled.
    */
   public boolean onPrepareOptionsMenu(Menu menu) {
      if (this.gotoCurrentTrackItem != null) {
         if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
            int currentIndex = this.playlist.getCurrentIndex();
            // For example, on a matching playlist whose current index is 5 with track 2 shown, the
            // item is visible; a current index of -1 or 2 hides it.
            this.gotoCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.currentTrackIndex);
         } else {
            this.gotoCurrentTrackItem.setVisible(false);
         }
      }

      if (offlineEnabled && this.cacheService != null && this.playlist != null) {
         String uri = this.getCurrentUri();
         AudioItem item = this.playlist.getItem(this.currentTrackIndex);
         boolean downloadable;
         if (item != null && item.isRemote() && !this.cacheService.isCached(uri)) {
            downloadable = true;
         } else {
            downloadable = false;
         }

         if (this.downloadItem != null) {
            this.downloadItem.setVisible(downloadable && this.canDownload(uri));
         }

         if (this.cancelDownloadItem != null) {
            // Here cancel shows for both QUEUED and DOWNLOADING.
            this.cancelDownloadItem.setVisible(downloadable && this.isDownloading(uri));
         }

         if (this.deleteItem != null) {
            boolean deleteVisible;
            if (this.cacheService.isCached(this.getCurrentUri())) {
               deleteVisible = true;
            } else {
               deleteVisible = false;
            }

            this.deleteItem.setVisible(deleteVisible);
         }
      } else {
         if (this.downloadItem != null) {
            this.downloadItem.setVisible(false);
         }

         if (this.cancelDownloadItem != null) {
            this.cancelDownloadItem.setVisible(false);
         }

         if (this.deleteItem != null) {
            this.deleteItem.setVisible(false);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   protected void onResume() {
      super.onResume();
      ActivityTracker.onResume(this);
   }

   public Object onRetainNonConfigurationInstance() {
      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Saves the index that onCreate reads back under "Track".
    */
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putInt("Track", this.currentTrackIndex);
   }

   /**
    * Loads the playlist, shows the restored or requested track, reads the play mode, binds both
    * services once, registers the three receivers and syncs the seek bar. onStop undoes the
    * binding and the registrations.
    */
   protected void onStart() {
      super.onStart();
      ActivityTracker.onStart(this);
      if (this.playlist == null) {
         this.playlist = Podcast21231_PlaylistManager.getCurrentPlaylist();
         this.playlist = Podcast21231_PlaylistManager.getCurrentPlaylist();
      }

      if (this.playlist != null) {
         // A restored or previously shown index takes precedence over the intent's TRACK_INDEX.
         if (this.currentTrackIndex != -1) {
            this.showTrack(this.currentTrackIndex);
         } else {
            Intent intent = this.getIntent();
            if (intent != null) {
               int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
               if (trackIndex != -1) {
                  this.showTrack(trackIndex);
               }
            }
         }
      }

      this.playMode = PodcastPreferences.getDefaultPlayMode(this);
      // Setting the binding flag before bindService keeps a second onStart from binding again
      // before the connection reports back.
      if (!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent intent = new Intent("com.mivorio.dev341420.app596037.audio.action.START", null, this.getApplicationContext(), AudioService.class);
         intent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2);
         this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheBound && !this.cacheBinding) {
         this.cacheBinding = true;
         Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
         this.bindService(intent, this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (this.audioServiceReceiver == null) {
         // The audio service receiver acts on these actions; NOW_PLAYING_TEXT_CHANGED is included
         // but ignored there.
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev341420.app596037.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new Podcast21231_Episode$AudioServiceReceiver(this);
         if (this.audioServiceReceiver != null) {
            this.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if (this.fileDownloaderReceiver == null) {
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.FileDownloader.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS");
         filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.fileDownloaderReceiver = new Podcast21231_Episode$FileDownloaderReceiver(this);
         if (this.fileDownloaderReceiver != null) {
            this.registerReceiver(this.fileDownloaderReceiver, filter);
         }
      }

      if (this.cacheReceiver == null) {
         // This filter includes DOWNLOADED and ALREADY_IN_CACHE, which the cache receiver handles
         // in its final branch.
         IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED");
         filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED");
         filter.addAction("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.cacheReceiver = new Podcast21231_Episode$AudioCacheServiceReceiver(this);
         if (this.cacheReceiver != null) {
            this.registerReceiver(this.cacheReceiver, filter);
         }
      }

      // Returns without changes until audioService is bound.
      this.setupSeekBar();
   }

   /**
    * Saves the cache under the file name the cache receiver matches for LOADED, directly when
    * bound or through a SAVE_CACHE intent otherwise. It then unbinds, unregisters the receivers
    * and drops view references.
    */
   protected void onStop() {
      super.onStop();
      if (this.cacheService != null) {
         this.cacheService.saveCache("Podcast21231_cache.dat");
      } else {
         Intent intent = new Intent("com.mivorio.dev341420.app596037.AudioCache.action.SAVE_CACHE", null, this.getApplicationContext(), AudioCacheService.class);
         intent.putExtra("com.mivorio.dev341420.app596037.extra.FILENAME", "Podcast21231_cache.dat");
         this.startService(intent);
      }

      if (this.serviceBound || this.serviceBinding) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
         // Clearing the reference sends every later call down its unbound path until the next
         // onStart.
         this.audioService = null;
      }

      if (this.cacheBound || this.cacheBinding) {
         this.unbindService(this.cacheServiceConnection);
         this.cacheBound = false;
         this.cacheBinding = false;
         this.cacheService = null;
      }

      if (this.audioServiceReceiver != null) {
         this.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.fileDownloaderReceiver != null) {
         this.unregisterReceiver(this.fileDownloaderReceiver);
         this.fileDownloaderReceiver = null;
      }

      if (this.cacheReceiver != null) {
         this.unregisterReceiver(this.cacheReceiver);
         this.cacheReceiver = null;
      }

      // statusText and seekBar are looked up again the next time they are used.
      this.statusText = null;
      this.seekBar = null;
      ActivityTracker.onStop(this);
   }

   /*
    * The static accessors this screen's helpers call.
    */

   static void downloadEpisode(Podcast21231_Episode episode, PlayMode mode) {
      // Forwards to the private startPlayback, where the mode decides between streaming and
      // downloading.
      episode.startPlayback(mode);
   }

   static void setCacheState(Podcast21231_Episode episode, CacheState status) {
      // Same as setStatus: STOPPED and READY clear the text.
      episode.setStatus(status);
   }

   static void setCurrentIndex(Podcast21231_Episode episode, int index) {
      // Switches the shown track; an index with no item is ignored.
      episode.showTrack(index);
   }
}
