/*
 * Shows a podcast playlist as a list, built straight from resource arrays or loaded and expanded
 * through Podcast21225_PlaylistManager, and routes row clicks, player buttons, the options menu
 * and the per-row context menu to AudioService for playback and AudioCacheService for downloads.
 * onStart binds both services and registers four receivers; onStop saves the playlist, unbinds and
 * unregisters them. The nested connection classes and the receivers write back into this
 * activity's package-visible fields (playlist, audioService, audioCacheService, seekBar), so those
 * fields may change between any two callbacks. Track info runs through progress dialog 3 while a
 * task reads tags or station metadata, then dialog 2 shows the trackInfo fields, which are kept
 * across rotation in the saved state bundle.
 */
package com.mivorio.dev341420.app596037;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast21225 extends SherlockListActivity implements View.OnClickListener
{
   /**
    * Gates the download entries of the context menu; being static, one value is shared by every
    * instance of this screen.
    */
   static private boolean canDownload = true;

   /** imageCache loads the images used by the action bar. */
   static private ThemeHelper imageCache = new ThemeHelper();

   /** themeId holds the ID of the theme in use; -1 until it is read from MenuHelper in onCreate(). */
   int themeId = -1;

   /**
    * Together with notificationEnabled and alarmEnabled, gates context-menu groups 1, 2 and 3
    * (ringtone, notification and alarm sound) in onContextItemSelected.
    */
   private boolean ringtoneEnabled = false;
   private boolean notificationEnabled = false;
   private boolean alarmEnabled = false;
   /**
    * Controls both whether the Share entry (group 4) is added to the context menu and whether
    * selecting it does anything.
    */
   private boolean shareEnabled = true;
   /**
    * Chooses between a ShareActionProvider on the options menu's share item and removing that
    * item.
    */
   private boolean shareActionEnabled = false;

   /** playlist holds the tracks shown by this screen and the current track in that list */
   Playlist playlist;

   /**
    * Null means not registered; onStart registers only when null and onStop unregisters and clears
    * it, so the receiver is never registered twice.
    */
   Podcast21225$AudioServiceReceiver localReceiver;
   /**
    * Set by AudioServiceConnection; serviceBinding is raised as bindService is called and cleared
    * in onStop. Together they keep startAudioService and playTrack from binding twice and tell
    * onStop whether there is a binding to release.
    */
   boolean serviceBound = false;
   private boolean serviceBinding = false;
   /**
    * When true, the next updateListAdapter that finds the service bound may start track 0 and then
    * clears it; onCreate sets it false.
    */
   boolean needsInitialSelection;

   /** audioService stores a reference to the local service */
   AudioService audioService;

   private Podcast21225$AudioCacheServiceReceiver audioCacheReceiver;
   private Podcast21225$SetRingtoneReceiver ringtoneReceiver;
   private Podcast21225$PlaylistManagerReceiver playlistReceiver;

   /**
    * True while track info dialog 2 is meant to show; it is saved across rotation and tells
    * onPrepareDialog to fill the dialog.
    */
   boolean showingTrackInfo;

   /**
    * Started by AudioCacheServiceReceiver when this screen's cache file has loaded, and cancelled
    * both before it is replaced and in onStop.
    */
   TrackInfoFetchTask cacheSyncTask;
   /**
    * Set by AudioCacheServiceConnection and kept after a disconnect; the list adapter reads cache
    * states from it.
    */
   AudioCacheService audioCacheService;
   AdapterSource cacheSource;
   /**
    * audioCacheBound and audioCacheBinding mirror serviceBound and serviceBinding for the cache
    * service, so onStart binds once and onStop unbinds once.
    */
   boolean audioCacheBound;
   private boolean audioCacheBinding;

   /** trackInfoView is the content of the track info dialog */
   private View trackInfoView;
   /**
    * Vertical scroll of the track info description, saved on rotation and reapplied after layout
    * through TrackInfoScrollRunnable; 0 shows the top.
    */
   int trackInfoScrollY;

   /**
    * Added to each list position and context-menu item id to get a playlist index.
    */
   private int positionOffset;
   boolean blinkVisible = false;
   /**
    * Refreshed from the default play mode preference in each onStart.
    */
   private PlayMode playerType = PlayMode.STREAM;
   private boolean retainingConfig;
   /**
    * The options menu's refresh item, or null while the menu is not built or has no refresh
    * action; showRefreshProgress swaps its action view for a spinner.
    */
   private MenuItem refreshMenuItem;
   /**
    * True for expandable playlists; decides whether onCreateOptionsMenu keeps the refresh item.
    */
   private boolean needRefreshAction;
   /**
    * Records a spinner request made before the refresh item existed, so onCreateOptionsMenu can
    * show it once the item is there; saved across rotation.
    */
   private boolean refreshInProgress;
   private boolean playlistIsExpandable;

   /**
    * One instance for the screen, which UpdateRunnable reposts every second while the service
    * plays.
    */
   Runnable updateRunnable = new UpdateRunnable(this);

   SeekBar seekBar;
   TextView currentTimeView;
   private TextView trackTitleView;
   private ImageView backgroundImage;
   /**
    * Last text put in the track title line, saved in onSaveInstanceState and shown again in
    * onCreate.
    */
   private String statusText;

   /**
    * Reused by setRepeatMode so quick repeated presses replace the text of one toast instead of
    * queuing new ones.
    */
   private Toast toast = null;
   /**
    * The last stream link whose metadata request failed with code -1 or -3; written by
    * StreamInfoCallback, read by shouldFetchMetadata, and volatile so each write is seen by other
    * threads at once.
    */
   volatile String lastBadHtml;
   /**
    * The list view's scroll state from onRestoreInstanceState, applied once in onResume and then
    * cleared.
    */
   private Parcelable listState;
   private ServiceConnection audioServiceConnection = new AudioServiceConnection(this);
   private ServiceConnection audioCacheConnection = new AudioCacheServiceConnection(this);
   private ProgressTicker callbackRelay = new ProgressTicker(new PodcastCallback(this));
   /**
    * Created with the activity, so it posts to the main thread's queue; track info results reach
    * the dialogs through it.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation read in onCreate; -1 until then or when there is no display.
    */
   private int displayRotation = -1;

   /**
    * The text shown in track info dialog 2; a null or empty field hides its whole section in
    * onPrepareDialog.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The item whose info is being fetched; saved as "GettingTrackInfo" so a rotation during a
    * fetch is seen in onCreate.
    */
   AudioItem trackInfoItem;
   /**
    * The running info task, cancelled by ProgressCancelListener and by onDestroy; null when no
    * fetch runs.
    */
   TrackInfoTask trackInfoLoader;

   /**
    * Builds the share text for one item as "title (artist, album, date) uri", dropping missing
    * parts, and wraps it in the listening_to string. Example: title "Ep 5", no artist, album
    * "Show", no date gives "Ep 5 (Show) " followed by the URI. With no title only the URI is used,
    * and a null item or one with no title and no URI passes an empty string to the template.
    */
   private String describeTrack( AudioItem item )
   {
      String shareText;
      if( item != null )
      {
         String trackTitle = item.getTitle();
         if( trackTitle != null && trackTitle.length() > 0 )
         {
            String trackAuthor = item.getArtist();
            String trackAlbum = item.getAlbum();
            String trackDate = item.getDate();
            boolean includeAuthor = ( trackAuthor != null && trackAuthor.length() > 0 );
            boolean includeAlbum = ( trackAlbum != null && trackAlbum.length() > 0 );
            boolean includeDate = ( trackDate != null && trackDate.length() > 0 );

            // The parentheses appear only when at least one of artist, album and date is present;
            // a bare title gives "title " followed by the URI.
            if( includeAuthor || includeAlbum || includeDate )
            {
               String described = trackTitle + " (";
               if( includeAuthor )
               {
                  described += trackAuthor;
                  if( includeAlbum )
                  {
                     described += ", " + trackAlbum;
                  }
                  if( includeDate )
                  {
                     // The date string is parsed by DateParser and shown as a locale-formatted
                     // date with abbreviated names.
                     described += ", " + DateUtils.formatDateTime( this, DateParser.parse( trackDate ).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                  }
               }
               else if( includeAlbum )
               {
                  described += trackAlbum;
                  if( includeDate )
                  {
                     described += ", " + DateUtils.formatDateTime( this, DateParser.parse( trackDate ).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
                  }
               }
               else if( includeDate )
               {
                  described += DateUtils.formatDateTime( this, DateParser.parse( trackDate ).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
               }
               trackTitle = described + ")";
            }
            shareText = ( trackTitle.length() > 0 ? trackTitle + " " : trackTitle ) + item.getUri();
         }
         else
         {
            String url = item.getUri();
            if( url != null && url.length() > 0 )
            {
               shareText = item.getUri();
            }
            else
            {
               shareText = "";
            }
         }
      }
      else
      {
         shareText = "";
      }
      // Every path goes through the listening_to template, so the returned text includes the
      // template's own words even when shareText is empty.
      return getString( R.string.listening_to, shareText );
   }

   /**
    * Starts SetRingtoneService for the track at trackIndex as the given sound type, after checking
    * that external storage is mounted, a playlist exists, the index is valid, the track is not a
    * live stream, and, for ringtones, that the device has a phone radio. Each failed check shows
    * its own long toast; the service reports back through SetRingtoneReceiver.
    */
   private void setAsSound( int trackIndex, int type )
   {
      String state = Environment.getExternalStorageState();
      if( Environment.MEDIA_MOUNTED.equals( state ))
      {
         if( playlist != null )
         {
            AudioItem item = null;
            if( playlist.isValidIndex( trackIndex ))
            {
               item = playlist.getItem( trackIndex );
            }
            if( item != null )
            {
               boolean streamOnly = item.getTrackType().isLiveStream();

               if( streamOnly )
               {
                  Toast.makeText( this,
                                  getString( R.string.unable_to_set_live_stream, soundTypeName(type)),
                                  Toast.LENGTH_LONG ).show();
               }
               else
               {
                  TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                  // Counts as a phone unless a TelephonyManager exists and reports
                  // PHONE_TYPE_NONE. Example: a device reporting PHONE_TYPE_NONE may set an alarm
                  // sound but not a ringtone.
                  boolean cellNetwork = !( tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE );
                  boolean couldSetRingtone = cellNetwork || (RingtoneManager.TYPE_RINGTONE != type);

                  if( !couldSetRingtone )
                  {
                     Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                     Toast.LENGTH_LONG ).show();
                  }
                  else
                  {
                     Intent svc = new Intent(this, SetRingtoneService.class );
                     svc.putExtra( "com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_ITEM", item );
                     svc.putExtra( "com.mivorio.dev341420.app596037.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder() );
                     svc.putExtra( "com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_TYPE", type );
                     startService(svc);
                  }
               }
            }
            else
            {
               Toast.makeText( this, R.string.error_could_not_get_selected_item,
                               Toast.LENGTH_LONG ).show();
            }
         }
         else
         {
            Toast.makeText( this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG ).show();
         }
      }
      else
      {
         Toast.makeText( this,
                         getString( R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                         Toast.LENGTH_LONG ).show();
      }
   }

   /**
    * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names; any other value
    * throws IllegalArgumentException, so callers must pass one of those three constants.
    */
   private String soundTypeName( int type )
   {
      String name = null;
      switch(type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            name = getString( R.string.ringtone );
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            name = getString( R.string.notification_sound );
            break;

         case RingtoneManager.TYPE_ALARM:
            name = getString( R.string.alarm_sound );
            break;

         default:
            throw new IllegalArgumentException( "Invalid type: " + type );
      }
      return name;
   }

   /**
    * Asks the playlist manager service to load the saved JSON playlist, passing maxAge through
    * unchanged; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
    * PlaylistManagerReceiver. onCreate passes DAY_IN_MILLIS normally and 0 while track info is
    * being restored.
    */
   void loadPlaylist( long maxAge )
   {
      Intent intent = new Intent( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.action.LOAD", null, this, Podcast21225_PlaylistManager.class );
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21225_playlist.json" );
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
   }

   /**
    * Puts the current playlist into the list: creates the adapter on the first call and updates it
    * later, restores the scroll position saved by saveListPosition, then may start track 0 once. A
    * null list view does nothing.
    */
   void updateListAdapter( ListView lv )
   {
      if( lv != null )
      {
         if( getListAdapter() == null )
         {
            // The cache service may still be unbound here; AudioCacheServiceConnection supplies it
            // later through setAdapterSource.
            PodcastListAdapter adapter = new PodcastListAdapter(this, playlist,
                                                                audioCacheService,
                                                                R.layout.podcast_list_row_podcast21225 );
            setListAdapter(adapter);
         }
         else
         {
            PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
            if( adapter != null )
            {
               adapter.setPlaylist( playlist );
               // When the cache service is not bound the adapter keeps whatever source it had;
               // onStop and the cache disconnect clear it explicitly.
               if( audioCacheService != null )
               {
                  adapter.setAdapterSource( audioCacheService );
               }
            }
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if( prefs != null )
         {
            // Defaults of 0 and 0 open the list at its top on the first run.
            int position = prefs.getInt( "listIndex", 0 );
            int offset = prefs.getInt( "listTop", 0 );
            getListView().setSelectionFromTop( position, offset );
         }

         if( needsInitialSelection && playlist != null && audioService != null )
         {
            boolean serviceHasPlaylist = playlist.matches( audioService.getPlaylist() );
            // Starts track 0 when the service is stopped, or paused on a different list; a service
            // paused on this same list is left paused.
            if( audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist) )
            {
               playTrack( 0 );
            }
            needsInitialSelection = false;
         }
      }
   }

   /**
    * Clears the loader fields first, so a later cancel of the progress dialog has nothing to
    * abort, then posts the dialog switch to the main thread queue through the handler.
    */
   void showMetadata( AudioItem item, TrackMetadata metadata )
   {
      trackInfoLoader = null;
      trackInfoItem = null;
      if( handler != null )
      {
         handler.post( new PlaybackDialogRunnable( this, item, metadata ));
      }
   }

   /** Fills the track info dialog fields from the item and, for streams, from the station metadata. */
   void fillTrackInfo( AudioItem item, TrackMetadata metadata )
   {
      // The comparison is by identity, so only the shared TrackMetadata.empty() instance counts as
      // no metadata.
      if( metadata != null && metadata != TrackMetadata.empty() )
      {
         String newline = System.getProperty( "line.separator" );
         if( metadata.getSongTitle().length() > 0 )
         {
            // The stream's current song follows the item title after a blank line.
            trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.getTitle();
         }
         // A non-zero stream status counts as online; the listener and bitrate lines follow one
         // per line.
         trackInfoShoutcast = new StringBuilder()
               .append( metadata.getStreamStatus() != 0
                        ? getString( R.string.metadata_status_online )
                        : getString( R.string.metadata_status_offline ))
               .append( newline )
               .append( getString( R.string.metadata_current_listeners,
                        Integer.valueOf( metadata.getCurrentListeners() ),
                        Integer.valueOf( metadata.getUniqueListeners() ))).append( newline )
               .append( getString( R.string.metadata_peak_listeners,
                        Integer.valueOf( metadata.getPeakListeners() ))).append( newline )
               .append( getString( R.string.metadata_max_listeners,
                        Integer.valueOf( metadata.getMaxListeners() ))).append( newline )
               .append( getString( R.string.metadata_bitrate,
                        Integer.valueOf( metadata.getBitrate() ))).toString();
      }
      else
      {
         trackInfoTitle = item.getTitle();
         trackInfoShoutcast = "";
      }
      // Artist, album and year are cleared so sections left from an earlier item are hidden.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.getDescription();
   }

   /**
    * Reads the repeat mode stored under this preferences file name, defaulting to OFF; valueOf
    * throws IllegalArgumentException if the stored text is not a RepeatMode constant name.
    */
   final RepeatMode getRepeatMode()
   {
      return RepeatMode.valueOf( getSharedPreferences( "com.mivorio.dev341420.app596037.SoundBoardActivity", MODE_PRIVATE )
                                 .getString( "REPEAT_MODE", RepeatMode.OFF.name() ));
   }

   /**
    * Applies the mode to the service, the playlist and the preferences (commit writes
    * synchronously), in that order, skipping any part that is missing. The toast appears only for
    * a non-empty msg, so the options menu passes null to change the mode silently.
    */
   private void setRepeatMode( RepeatMode repeatMode, String msg )
   {
      if( audioService != null )
      {
         audioService.setRepeatMode( repeatMode );
      }
      if( playlist != null )
      {
         playlist.setRepeatMode( repeatMode );
      }
      SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev341420.app596037.SoundBoardActivity", MODE_PRIVATE );
      if( prefs != null )
      {
         SharedPreferences.Editor ed = prefs.edit();
         if( ed != null )
         {
            ed.putString( "REPEAT_MODE", repeatMode.name() );
            ed.commit();
         }
      }
      if( msg != null && msg.length() > 0 )
      {
         if( toast == null )
         {
            toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
         }
         if( toast != null )
         {
            toast.setText( msg );
            toast.show();
         }
      }
   }

   /**
    * True only when the cache service is bound, the URI is non-empty, and a file exists at the
    * path the cache service gives for that URI.
    */
   boolean isCachedFileAvailable( String uri )
   {
      return audioCacheService != null && uri != null && uri.length() > 0
             && new File( audioCacheService.getFilePath( uri )).exists();
   }

   /** Returns true if the link is not the one that last failed to deliver metadata. */
   boolean shouldFetchMetadata( String link )
   {
      // A null link also gives false, so dialog 3 shows empty metadata instead of fetching.
      return link != null && !link.equals( lastBadHtml );
   }

   /**
    * Makes trackIndex current, hands the playlist to the service and sends it a play intent for
    * that index. When the cache service has stored progress for the track it is sent as SEEK_TO,
    * so a partly heard episode resumes there. Without a bound service only the playlist's current
    * index changes. getListAdapter must be non-null here.
    */
   void playTrack( int trackIndex )
   {
      if( playlist != null )
      {
         playlist.setCurrentIndex( trackIndex );
      }
      AudioItem item = (AudioItem)getListAdapter().getItem( trackIndex );
      if( item != null && audioService != null )
      {
         audioService.setPlaylist( playlist );
         audioService.setPlayerType( 2 );
         audioService.setAutoPlay( true );
         Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
         intent.putExtra( "com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex );
         if( audioCacheService != null )
         {
            int progress = audioCacheService.getProgress( item.getUri() );
            // A negative progress means none is stored and no seek is sent; 0 is sent as a seek to
            // the start.
            if( progress >= 0 )
            {
               intent.putExtra( "com.mivorio.dev341420.app596037.extra.SEEK_TO", progress );
            }
         }
         startService( intent );
         // Dropping the cached title view makes the next showTrackTitle look it up again.
         trackTitleView = null;
         // audioService stays set after a disconnect, so this can be reached while unbound and
         // rebinds in that case.
         if( !serviceBound )
         {
            serviceBinding = true;
            bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
         }
      }
   }

   /** Hands the given playlist to the service, keeping the service's current track where possible. */
   void syncServicePlaylist( Playlist newPlaylist )
   {
      // Nothing happens without a bound service or a new list.
      if( audioService != null && newPlaylist != null )
      {
         Playlist servicePlaylist = audioService.getPlaylist();
         if( servicePlaylist != null )
         {
            Playlist.prepare();
            // When the service already holds the very object this screen now shows, its current
            // index is left as it is.
            if( !servicePlaylist.equals( playlist ))
            {
               // A service list for different content is kept: the method returns before the
               // service is handed the new list.
               if( !servicePlaylist.matches( newPlaylist ))
               {
                  return;
               }
               // The service's index is kept while it still points at the item being played;
               // otherwise the playing item is searched in the new list, first as an item and then
               // by URI. Example: service index 3 but the playing episode now sits at 5 in the new
               // list gives position 5.
               int position = servicePlaylist.getCurrentIndex();
               if( position == -1 || !AudioItem.isSameItem( servicePlaylist.getItem( position ),
                                                            audioService.getCurrentItem() ))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if( item != null )
                  {
                     position = newPlaylist.indexOf( item );
                     if( position == -1 )
                     {
                        position = newPlaylist.indexOfUri( item.getUri() );
                     }
                  }
                  else
                  {
                     position = -1;
                  }
               }
               // A position of -1 leaves the new list's current index as it was.
               if( newPlaylist.isValidIndex( position ))
               {
                  newPlaylist.setCurrentIndex( position );
               }
            }
            // Copies the player state from the service, so the context menu still sees it after
            // the swap.
            newPlaylist.setPlayerState( audioService.getState() );
         }
         // Reached both when the service had no playlist and after the index sync above.
         audioService.setPlaylist( newPlaylist );
         audioService.setPlayerType( 2 );
      }
   }

   /**
    * Stores the text so onSaveInstanceState can keep it, and looks up the title view only when it
    * is not cached; onStop and playTrack drop the cached view.
    */
   void showTrackTitle( String trackTitle )
   {
      statusText = trackTitle;
      if( trackTitleView == null )
      {
         trackTitleView = (TextView)findViewById( R.id.track_title );
      }
      if( trackTitleView != null )
      {
         trackTitleView.setText( trackTitle );
      }
   }

   /**
    * Builds the playlist descriptor from this screen's path and settings, puts it in the manager's
    * static slot, and sends EXPAND with the resource array ids so the manager fills and then saves
    * it; the spinner shows until PLAYLIST_EXPANDED or an expansion error. If the builder returns
    * null a toast is shown and the list is redrawn with the current playlist.
    */
   final void expandPlaylist()
   {
      Intent intent = new Intent( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21225_PlaylistManager.class );
      // Repeat mode OFF here is provisional; PlaylistManagerReceiver applies the stored mode when
      // the expanded list arrives.
      Playlist expanded = new PlaylistExpander(this).setPath( "Podcast21225/podcast_playlist_596037_341420_21225" )
                                                  .setExpandMode( PlaylistExpandMode.MANUAL )
                                                  .setShuffleMode( getShuffleMode() )
                                                  .setRepeatMode( RepeatMode.OFF )
                                                  .setDetailActivity( "com.mivorio.dev341420.app596037.Podcast21225_Episode" )
                                                  .build();

      if( expanded != null )
      {
         Podcast21225_PlaylistManager.setCurrentPlaylist(expanded);
         intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21225_track_files);
         intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21225_track_titles);
         intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21225_track_descriptions);
         intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21225_track_types);
         intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21225_playlist.json" );
         intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
         startService(intent);
         showRefreshProgress();
      }
      else
      {
         Toast message = Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG );
         message.show();

         updateListAdapter(getListView());
      }
   }

   /**
    * Takes the mode from the playlist first, then from the service, and falls back to SEQUENTIAL
    * when neither exists.
    */
   final ShuffleMode getShuffleMode()
   {
      ShuffleMode shuffleMode = null;
      if( shuffleMode == null )
      {
         if( playlist != null )
         {
            shuffleMode = playlist.getShuffleMode();
         }
         else if( audioService != null )
         {
            shuffleMode = audioService.getShuffleMode();
         }
         else
         {
            shuffleMode = ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffleMode;
   }

   /**
    * Saves the first visible row and its pixel offset for updateListAdapter's setSelectionFromTop,
    * plus the playlist's player state and current index.
    */
   private void saveListPosition()
   {
      int position, top;

      position = getListView().getFirstVisiblePosition();
      View v = getListView().getChildAt(0);
      // An empty list has no first child, so the offset saved is 0.
      top = (v != null) ? v.getTop() : 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if( prefs != null )
      {
         SharedPreferences.Editor ed = prefs.edit();
         if( ed != null )
         {
            ed.putInt( "listIndex", position );
            ed.putInt( "listTop", top );
            if( playlist != null )
            {
               ed.putString( "playerState", playlist.getPlayerState().name() );
               ed.putInt( "currentTrack", playlist.getCurrentIndex() );
            }
            ed.commit();
         }
      }
   }

   /**
    * True only when the service is bound and its playlist matches this screen's; the receivers and
    * the prev and next buttons use it to decide whether the service or the local playlist should
    * act.
    */
   final boolean isPlayingPlaylist()
   {
      boolean playing = ((audioService != null) && (playlist != null) &&
                         playlist.matches(audioService.getPlaylist()));
      return playing;
   }

   /**
    * Builds a plain-text ACTION_SEND intent. While the service is active it uses the now-playing
    * text (unless it is the no_track text) and the current item's URI; otherwise it describes the
    * playlist's current item; an empty result falls back to the screen title in the listening_to
    * template.
    */
   private Intent createShareIntent()
   {
      String shareText = "";

      if((audioService != null) && audioService.isActive())
      {
         String trackName = audioService.getNowPlayingText();
         if( trackName != null && trackName.length() > 0 )
         {
            if( !trackName.equals(getString( R.string.no_track )))
            {
               shareText = getString( R.string.listening_to, trackName );
            }
         }
         AudioItem item = audioService.getCurrentItem();
         if( item != null )
         {
            if( shareText.length() > 0 )
            {
               shareText = shareText + " ";
            }
            shareText = shareText + item.getUri();
         }
      }
      else if( playlist != null && playlist.getCurrentIndex() != -1 )
      {
         shareText = this.describeTrack( playlist.getCurrentItem() );
      }
      if( shareText.length() == 0 )
      {
         shareText = getString( R.string.listening_to, MenuHelper.getTitle(this, themeId) );
      }
      Intent action = new Intent( Intent.ACTION_SEND );
      String intentType = "text/plain";
      action.setType( intentType );
      action.putExtra( Intent.EXTRA_TEXT, shareText );
      return action;
   }

   /**
    * When the refresh item exists the spinner goes on now and the pending flag is cleared;
    * otherwise the flag is raised so onCreateOptionsMenu calls back here once the item exists.
    */
   private void showRefreshProgress()
   {
      if( refreshMenuItem != null )
      {
         refreshMenuItem.setActionView( R.layout.actionbar_indeterminate_progress );
         refreshInProgress = false;
      }
      else
      {
         refreshInProgress = true;
      }
   }

   /**
    * Clears the pending flag even when there is no item, so a spinner requested earlier does not
    * appear later.
    */
   final void hideRefreshProgress()
   {
      if( refreshMenuItem != null )
      {
         refreshMenuItem.setActionView( null );
      }
      refreshInProgress = false;
   }

   /**
    * The manager reads the playlist from its static slot, so the slot is filled before the SAVE
    * intent is sent.
    */
   final void savePlaylist()
   {
      Intent intent = new Intent( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.action.SAVE", null, this, Podcast21225_PlaylistManager.class );
      intent.putExtra("com.mivorio.dev341420.app596037.PlaylistManager.extra.FILENAME", "Podcast21225_playlist.json" );
      Podcast21225_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Only binds (BIND_AUTO_CREATE creates the service if needed); the flags keep repeated calls
    * from stacking bindings, and AudioServiceConnection finishes the setup.
    */
   final void startAudioService()
   {
      if( !serviceBound && !serviceBinding )
      {
         serviceBinding = true;
         Intent intent = new Intent( "com.mivorio.dev341420.app596037.audio.action.START", null, this, AudioService.class);
         intent.putExtra( "com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2 );
         bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      super.onActivityResult(requestCode, resultCode, intent);
   }

   @Override
   public void onBackPressed()
   {
      ActivityTracker.onBackPressed(this);
      super.onBackPressed();
   }

   /**
    * Handles the player and mode buttons. Play, pause and stop act only with a bound service; prev
    * and next drive the service when it plays this list and otherwise only move the local
    * playlist's index; shuffle and repeat toggle their modes.
    */
   @Override
   public void onClick( View view )
   {
      if( view != null )
      {
         int buttonId = view.getId();
         if( buttonId == R.id.play )
         {
            if( audioService != null )
            {
               audioService.setPlaylist( playlist );
               audioService.setPlayerType( 2 );
               Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // Plays the playlist's current index, or index 0 when there is no playlist.
               intent.putExtra( "com.mivorio.dev341420.app596037.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0 );
               intent.putExtra( "com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2 );
               startService(intent);
            }
         }
         else if( buttonId == R.id.pause )
         {
            if( audioService != null )
            {
               startService( new Intent(audioService.getPauseAction(), null, this, audioService.getClass() ));
            }
         }
         else if( buttonId == R.id.stop )
         {
            if( audioService != null )
            {
               startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass() ));
            }
         }
         else if( buttonId == R.id.prev )
         {
            if( isPlayingPlaylist() )
            {
               startService( new Intent(audioService.getPreviousAction(), null, this, audioService.getClass() ));
            }
            else if( playlist != null )
            {
               // The service is not involved here, so this only moves the marked row without
               // starting playback.
               playlist.previous();
               BaseAdapter adapter = (BaseAdapter)getListAdapter();
               if( adapter != null )
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText( this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
         }
         else if( buttonId == R.id.next )
         {
            if( isPlayingPlaylist() )
            {
               startService( new Intent(audioService.getNextAction(), null, this, audioService.getClass() ));
            }
            else if( playlist != null )
            {
               playlist.advance( AdvanceMode.MANUAL );
               BaseAdapter adapter = (BaseAdapter)getListAdapter();
               if( adapter != null )
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText( this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
            }
         }
         else if( buttonId == R.id.indicator_shuffle_box )
         {
            ShuffleMode shuffleMode = getShuffleMode();
            CharSequence msg;
            // Toggles between SEQUENTIAL and SHUFFLE; the mode is stored on the playlist, which
            // getShuffleMode reads back, and without a playlist nothing changes and no toast
            // appears.
            if( shuffleMode == ShuffleMode.SEQUENTIAL )
            {
               shuffleMode = ShuffleMode.SHUFFLE;
               msg = getString( R.string.audio_shuffle_is_on );
            }
            else
            {
               shuffleMode = ShuffleMode.SEQUENTIAL;
               msg = getString( R.string.audio_shuffle_is_off );
            }
            if( playlist != null )
            {
               playlist.setShuffleMode( shuffleMode );
               Toast.makeText( this, msg, Toast.LENGTH_SHORT ).show();
            }
         }
         else if( buttonId == R.id.indicator_repeat_box )
         {
            RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            switch( repeatMode )
            {
               case OFF:
                  setRepeatMode( RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
                  break;
               case ONE_TRACK:
                  setRepeatMode( RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
                  break;
               case ALL_TRACKS:
                  setRepeatMode( RepeatMode.OFF, getString( R.string.repeat_is_off ));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Runs the context-menu action for one row: the item id holds the row position and the group id
    * selects the action, matching what onCreateContextMenu adds. Known groups return true; others,
    * and an id of -1, go to the superclass.
    */
   @Override
   public boolean onContextItemSelected( android.view.MenuItem item )
   {
      boolean handled;

      int index = item.getItemId();
      if( index != -1 )
      {
         // The same offset onCreateContextMenu added when it chose the entries, so both refer to
         // the same playlist index.
         int trackIndex = index + positionOffset;
         Intent action = null;

         switch(item.getGroupId())
         {
            case 1:
               if( ringtoneEnabled )
               {
                  setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
               }
               break;

            case 2:
               if( notificationEnabled )
               {
                  setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
               }
               break;

            case 3:
               if( alarmEnabled )
               {
                  setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
               }
               break;

            case 4:
               if( shareEnabled )
               {
                  if( playlist != null )
                  {
                     AudioItem selectedItem = playlist.getItem( trackIndex );
                     if( selectedItem != null )
                     {
                        // describeTrack always returns the listening_to text, so this fallback
                        // applies only if that text itself is empty.
                        String shareText = describeTrack( selectedItem );
                        if( shareText.length() == 0 )
                        {
                           shareText = getString( R.string.listening_to, MenuHelper.getTitle(this, themeId) );
                        }
                        action = new Intent( Intent.ACTION_SEND );
                        action.setType( "text/plain" );
                        action.putExtra( Intent.EXTRA_TEXT, shareText );
                     }
                     else
                     {
                        Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG ).show();
                     }
                  }
                  else
                  {
                     Toast.makeText( this, R.string.error_no_playlist,
                                     Toast.LENGTH_LONG ).show();
                  }

                  if( action != null )
                  {
                     startActivity( action );
                  }
               }
               break;

            case 6:
               if( playlist != null )
               {
                  AudioItem selectedItem = playlist.getItem( trackIndex );
                  if( selectedItem != null )
                  {
                     selectedItem.getTrackType().isLiveStream();
                     // Stored for onPrepareDialog, which starts the info fetch when showDialog(3)
                     // prepares the progress dialog.
                     trackInfoItem = selectedItem;
                     showDialog( 3 );
                  }
               }
               break;

            case 11:
               if( playlist != null )
               {
                  AudioItem selectedItem = playlist.getItem( trackIndex );
                  // Only remote, non-live tracks can be downloaded; this group downloads and then
                  // plays.
                  if( selectedItem != null && selectedItem.isRemote() && !selectedItem.getTrackType().isLiveStream() )
                  {
                     if( audioCacheService != null )
                     {
                        // With the cache service bound it is called directly and the break skips
                        // the intent below; otherwise a DOWNLOAD intent with AUTOPLAY true starts
                        // the service, and AudioCacheServiceReceiver plays the track when
                        // DOWNLOADED arrives.
                        audioCacheService.startDownload(selectedItem.getUri(), false, true );
                        break;
                     }
                     Intent downloadIntent = new Intent( "com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selectedItem.getUri());
                     downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", true);
                     startService(downloadIntent);
                  }
               }
               break;

            case 12:
               if( playlist != null )
               {
                  AudioItem selectedItem = playlist.getItem( trackIndex );
                  if( selectedItem != null && selectedItem.isRemote() && !selectedItem.getTrackType().isLiveStream() )
                  {
                     if( audioCacheService != null )
                     {
                        // As above, but AUTOPLAY is false, so the finished download does not start
                        // playback.
                        audioCacheService.startDownload(selectedItem.getUri(), false, false );
                        break;
                     }
                     Intent downloadIntent = new Intent( "com.mivorio.dev341420.app596037.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selectedItem.getUri());
                     downloadIntent.putExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
               break;

            case 13:
               // Cancelling needs the bound cache service; there is no intent fallback.
               if( playlist != null && audioCacheService != null )
               {
                  AudioItem selectedItem = playlist.getItem( trackIndex );
                  if( selectedItem != null )
                  {
                     audioCacheService.cancelDownload( selectedItem.getUri());
                  }
               }
               break;

            case 14:
               // Group 14 (stream) and group 15 (play) both start the track through playTrack.
               playTrack( trackIndex );
               break;

            case 15:
               playTrack( trackIndex );
               break;

            case 16:
               // Pause and stop act only on the current track of the list the service is playing;
               // on any other row they do nothing.
               if( audioService != null && playlist != null
                   && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
               {
                  audioService.setPlayerType( 2 );
                  audioService.setAutoPlay(true);
                  startService( new Intent(audioService.getPauseAction(), null, this, audioService.getClass() ));
               }
               break;

            case 17:
               if( audioService != null && playlist != null
                   && playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
               {
                  audioService.setPlayerType( 2 );
                  audioService.setAutoPlay(true);
                  startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass() ));
               }
               break;

            case 18:
               if( audioService != null && playlist != null )
               {
                  boolean valid;
                  // For the playing track the service seeks to 0 and the stored progress is reset;
                  // for other tracks only the stored progress is reset, so the next playTrack
                  // sends a seek to 0. With neither service able to act, the list is not redrawn.
                  if( playlist.matches( audioService.getPlaylist() ) && playlist.isCurrentIndex( trackIndex ))
                  {
                     audioService.setPlayerType( 2 );
                     audioService.setAutoPlay(true);
                     audioService.seekTo( 0 );
                     if( audioCacheService != null )
                     {
                        audioCacheService.setProgress( playlist.getItemUri( trackIndex ), 0 );
                     }
                     valid = true;
                  }
                  else if( audioCacheService != null )
                  {
                     audioCacheService.setProgress( playlist.getItemUri( trackIndex ), 0 );
                     valid = true;
                  }
                  else
                  {
                     valid = false;
                  }
                  if( valid )
                  {
                     BaseAdapter adapter = (BaseAdapter)getListAdapter();
                     if( adapter != null )
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }
               break;

            case 19:
               if( playlist != null )
               {
                  AudioItem selectedItem = playlist.getItem( trackIndex );
                  if( selectedItem != null )
                  {
                     // With the cache service bound the item is deleted directly and the break
                     // skips the intent; otherwise a DELETE intent starts the service.
                     if( audioCacheService != null )
                     {
                        audioCacheService.deleteItem( selectedItem.getUri());
                        break;
                     }
                     Intent deleteIntent = new Intent( "com.mivorio.dev341420.app596037.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.mivorio.dev341420.app596037.extra.FROM_URI", selectedItem.getUri());
                     startService(deleteIntent);
                  }
               }
               break;

            default:
               return super.onContextItemSelected(item);
         }
         handled = true;
      }
      else
      {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   /**
    * Sets up the view and action bar, restores dialog and progress state from a saved bundle, then
    * either asks the playlist manager to load the playlist (expandable playlists) or builds it
    * straight from the resource arrays and shows it. When the manager is already loading, no new
    * request is sent and only the spinner is restored.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_list);

      // Read once per instance; the -1 start value means not read yet.
      if( themeId == -1 )
      {
         themeId = MenuHelper.getThemeId(this);
      }

      ActionBar bar = getSupportActionBar();
      if( bar != null )
      {
         MenuHelper.setupActionBar( bar, false, imageCache.lookup(this, "gallery") );
         MenuHelper.applyTheme( this, bar, themeId );
      }

      ListView lv = getListView();
      // Long presses on rows open the menu built in onCreateContextMenu.
      registerForContextMenu(lv);

      backgroundImage = (ImageView)findViewById( R.id.background_image );
      if( backgroundImage != null )
      {
         ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.podcast21225_background_image );
      }

      boolean shouldStart;
      if( savedInstanceState != null )
      {
         showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
         // The key spelling must match onSaveInstanceState, which writes the same key.
         lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
         trackInfoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
         // True when a fetch was in progress or dialog 2 was showing at save time; it makes the
         // load below pass 0 instead of a day.
         shouldStart = ( trackInfoItem != null ) ? true : showingTrackInfo;

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         statusText = savedInstanceState.getString("StatusText");
         if(statusText != null)
         {
            // The last title line shows again, for example an error message from
            // AudioServiceReceiver.
            showTrackTitle(statusText);
         }

         // These flags come from the bundle here; the branches below recompute or use them
         // depending on whether the manager is loading.
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      else
      {
         shouldStart = false;
      }

      needsInitialSelection = false;

      // A load already running in the manager service is not restarted; its result arrives through
      // PlaylistManagerReceiver.
      if( !Podcast21225_PlaylistManager.isLoading( this ))
      {
         playlistIsExpandable = Playlist.isExpandable( this,
                                                         R.array.Podcast21225_track_types,
                                                         R.array.Podcast21225_track_files );

         if( playlistIsExpandable )
         {
            needRefreshAction = true;
            // Uses DAY_IN_MILLIS normally and 0 when track info is being restored.
            loadPlaylist( (!showingTrackInfo && !shouldStart) ? DateUtils.DAY_IN_MILLIS : 0L );
         }
         else
         {
            /* build the playlist directly from the resource arrays */
            playlist = new PlaylistExpander(this).setPath( "Podcast21225/podcast_playlist_596037_341420_21225" )
                                                 .setResources( this,
                                                                R.array.Podcast21225_track_files,
                                                                R.array.Podcast21225_track_titles,
                                                                R.array.Podcast21225_track_descriptions,
                                                                R.array.Podcast21225_track_types )
                                                 .setExpandMode( PlaylistExpandMode.MANUAL )
                                                 .setShuffleMode( getShuffleMode() )
                                                 .setRepeatMode( RepeatMode.OFF )
                                                 .setDetailActivity("com.mivorio.dev341420.app596037.Podcast21225_Episode")
                                                 .build();

            // The list shows at once; updateListAdapter runs again when the services connect.
            updateListAdapter(lv);
         }
      }
      else
      {
         if( savedInstanceState == null )
         {
            // Only on a fresh start, since a restored bundle already carried both flags.
            needRefreshAction = playlistIsExpandable = Playlist.isExpandable( this,
                                                            R.array.Podcast21225_track_types,
                                                            R.array.Podcast21225_track_files );
         }
         // The spinner is restored for an expansion still running in the manager.
         if( Podcast21225_PlaylistManager.isExpanding( this ))
         {
            showRefreshProgress();
         }
      }

      // Volume keys on this screen control the music stream.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      ActivityTracker.attachLayout( this, ((LinearLayout)findViewById( R.id.contentLayout )));

      ActivityTheme.showLaunchNotice(this);

      /* remember the rotation of the display */
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if( display != null )
      {
         displayRotation = display.getRotation();
      }
   }

   /**
    * Builds the menu for one row. A row that has a cache service and is remote, not local and not
    * cached gets download, cancel, stream, pause, stop and rewind entries by cache state; any
    * other row with a cache service gets play, pause, stop, rewind and delete by player state.
    * Share is added when enabled. Each entry uses its action as group id and the row position as
    * item id.
    */
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, v, menuInfo);

      AdapterView.AdapterContextMenuInfo mInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
      int position = positionOffset + mInfo.position;
      if( playlist != null && playlist.isValidIndex( position ))
      {
         AudioItem item = playlist.getItem( position );
         if( item != null )
         {
            menu.setHeaderTitle(item.getTitle());
         }
         else
         {
            menu.setHeaderTitle( R.string.audio_context_menu_title);
         }

         if( audioCacheService != null )
         {
            if( item != null && item.isRemote() && !item.isLocal() && !audioCacheService.isCached( item.getUri() ))
            {
               if( canDownload )
               {
                  String uri = item.getUri();
                  CacheState status;
                  // Downloads are offered unless the cache reports the track as queued,
                  // downloading, downloaded or playing.
                  boolean allowDownloads = (audioCacheService != null)
                                           && (status = audioCacheService.getStatus( uri )) != CacheState.QUEUED
                                           && status != CacheState.DOWNLOADING
                                           && status != CacheState.DOWNLOADED
                                           && status != CacheState.PLAYING;
                  if( allowDownloads )
                  {
                     if( audioCacheService.getStatus( item.getUri()) != CacheState.STREAMING )
                     {
                        /* no download-and-play for a track that is already streaming */
                        menu.add( 11, mInfo.position, 0, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add( 12, mInfo.position, 0, R.string.audio_context_menu_download);
                  }
               }

               String uri = item.getUri();
               // Cancel appears only while the cache reports the track as downloading.
               boolean downloading = (audioCacheService != null) && (audioCacheService.getStatus(uri) == CacheState.DOWNLOADING);

               if( downloading )
               {
                  menu.add( 13, mInfo.position, 0, R.string.audio_context_menu_cancel_download);
               }

               String uri2 = item.getUri();
               CacheState status2;
               // Streaming is offered unless the track is streaming, downloading, downloaded or
               // playing; a queued track can still be streamed.
               boolean allowStreams = (audioCacheService != null)
                                      && (status2 = audioCacheService.getStatus( uri2 )) != CacheState.STREAMING
                                      && status2 != CacheState.DOWNLOADING
                                      && status2 != CacheState.DOWNLOADED
                                      && status2 != CacheState.PLAYING;
               if( allowStreams )
               {
                  menu.add( 14, mInfo.position, 0, R.string.audio_context_menu_stream);
               }

               boolean playingList = ((audioService != null) && playlist.matches(audioService.getPlaylist()) );
               // The row counts as current only when the service plays this list and its current
               // index is this row.
               boolean currItem = playingList && playlist.isCurrentIndex( position );

               if( currItem && audioService.isPlaying() )
               {
                  menu.add( 16, mInfo.position, 0, R.string.audio_context_menu_pause);
               }

               // Stop appears while playing or paused, with rewind added once the service position
               // is past 0; rows that are not current get rewind only when the cache has stored
               // progress for them.
               if( currItem && (audioService.isPlaying() || audioService.isPaused() ))
               {
                  menu.add( 17, mInfo.position, 0, R.string.audio_context_menu_stop);
                  if( audioService != null && audioService.getPosition() > 0 )
                  {
                     menu.add( 18, mInfo.position, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else if( audioCacheService.getProgress( item.getUri()) > 0 )
               {
                  menu.add( 18, mInfo.position, 0, R.string.audio_context_menu_rewind);
               }
            }
            else
            {
               boolean playingList = ((audioService != null) && playlist.matches(audioService.getPlaylist()) );
               boolean currItem = playingList && playlist.isCurrentIndex( position );
               // The player state comes from the playlist, which syncServicePlaylist copies from
               // the service.
               PlayerState playstate = playlist.getPlayerState();

               // Play is offered for every row except the current one while it plays.
               if( !currItem || (playstate != PlayerState.Playing) )
               {
                  menu.add( 15, mInfo.position, 0, R.string.audio_context_menu_play);
               }
               if( currItem )
               {
                  if( playstate == PlayerState.Playing || playstate == PlayerState.Preparing )
                  {
                     menu.add( 16, mInfo.position, 0, R.string.audio_context_menu_pause);
                  }

                  // Stop is offered for the current row in any state other than Stopped.
                  if( playstate != PlayerState.Stopped )
                  {
                     menu.add( 17, mInfo.position, 0, R.string.audio_context_menu_stop);
                  }

                  if( audioService != null && audioService.getPosition() > 0 )
                  {
                     menu.add( 18, mInfo.position, 0, R.string.audio_context_menu_rewind);
                  }
               }
               else if( audioCacheService.getProgress( item.getUri()) > 0 )
               {
                  menu.add( 18, mInfo.position, 0, R.string.audio_context_menu_rewind);
               }
               // Delete appears only for tracks the cache reports as cached.
               if( item != null && audioCacheService.isCached( item.getUri() ))
               {
                  menu.add( 19, mInfo.position, 0, R.string.audio_context_menu_delete);
               }
            }
         }

         if( shareEnabled )
         {
            menu.add( 4, mInfo.position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Dialog ids: 0 comes from DialogFactory, 2 is the track info dialog and 3 the progress dialog
    * shown while info loads; onPrepareDialog fills 2 and starts the fetch for 3.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog;
      switch(id)
      {
         case 0:
            dialog = DialogFactory.createDialog(this);
            break;

         case 2:
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState look up its fields.
            trackInfoView = LayoutInflater.from(this).inflate( R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this)
                            .setTitle( R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton( android.R.string.ok, new InfoDialogOkListener(this))
                            .setOnCancelListener(new InfoDialogCancelListener(this))
                            .create();
            break;

         case 3:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString( R.string.getting_track_info ));
            progressDialog.setIndeterminate(true);
            // Cancelling aborts the running fetch through ProgressCancelListener.
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            break;
         }

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Inflates the options menu, sets up or removes the share item, adds the common items, and
    * keeps the refresh item only for expandable playlists. A spinner requested before the menu
    * existed is applied here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      if( shareActionEnabled )
      {
         MenuItem shareItem = menu.findItem(R.id.share);
         if( shareItem != null )
         {
            ShareActionProvider sp = (ShareActionProvider)shareItem.getActionProvider();
            if( sp != null )
            {
               // The provider keeps its share history in this file name.
               sp.setShareHistoryFileName("share_history.xml");
               sp.setShareIntent(createShareIntent());
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      MenuHelper.addCommonItems(inflater, menu, true);

      if( needRefreshAction )
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if( refreshInProgress )
         {
            // This call swaps in the spinner and clears the pending flag.
            showRefreshProgress();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem( R.id.refresh );
      }
      return super.onCreateOptionsMenu(menu);
   }

   /**
    * Cancels a running info task, drops the service reference and releases the background image
    * drawables.
    */
   @Override
   protected void onDestroy()
   {
      ActivityTracker.onDestroy(this);
      super.onDestroy();

      AudioService service = audioService;

      if( trackInfoLoader != null )
      {
         trackInfoLoader.cancel(true);
         trackInfoLoader = null;
      }
      trackInfoItem = null;
      audioService = null;
      if( backgroundImage != null )
      {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   /**
    * Opens the episode screen for the clicked track. The intent carries only the index, so the
    * playlist is passed through the manager's static slot; CLEAR_TOP reuses an episode screen
    * already in the stack, and ActivityTracker.execute runs the start through DeferredStart.
    */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id)
   {
      int trackIndex = position + positionOffset;
      // A negative index opens nothing, but the superclass still receives the click.
      if( trackIndex >= 0 )
      {
         Intent intent = new Intent( this, Podcast21225_Episode.class );
         intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
         intent.putExtra( "TRACK_INDEX", trackIndex );
         Podcast21225_PlaylistManager.setCurrentPlaylist( playlist );
         ActivityTracker.execute( this, new DeferredStart( this, intent ));
      }

      super.onListItemClick(l, v, position, id);
   }

   /**
    * Handles this screen's options; anything not handled here is passed to
    * MenuHelper.handleMenuItem and then to the superclass.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean selected;
      switch (item.getItemId())
      {
         case R.id.stop:
            if( audioService != null )
            {
               startService( new Intent(audioService.getStopAction(), null, this, audioService.getClass() ));
            }
            selected = true;
            break;

         case R.id.preferences:
            startActivity( new Intent(this, PodcastPreferences.class) );
            selected = true;
            break;

         case R.id.refresh:
            // The scroll position is saved first so updateListAdapter can return to it when the
            // expanded list arrives.
            saveListPosition();
            expandPlaylist();
            selected = true;
            break;

         case R.id.share:
            startActivity(createShareIntent());
            selected = true;
            break;

         // Both shuffle items leave selected false, so the selection is passed on to MenuHelper
         // and the superclass.
         case R.id.shuffle_mode_on:
         {
            ShuffleMode shuffleMode = ShuffleMode.SHUFFLE;
            selected = false;
            break;
         }

         case R.id.shuffle_mode_off:
         {
            ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
            selected = false;
            break;
         }

         case R.id.repeat_mode_off:
            // Repeat items change the mode without a toast, and only while a playlist exists.
            if( playlist != null )
            {
               setRepeatMode( RepeatMode.OFF, null );
               selected = true;
               break;
            }
            selected = false;
            break;

         case R.id.repeat_mode_single:
            if( playlist != null )
            {
               setRepeatMode( RepeatMode.ONE_TRACK, null );
               selected = true;
               break;
            }
            selected = false;
            break;

         case R.id.repeat_mode_all:
            if( playlist != null )
            {
               setRepeatMode( RepeatMode.ALL_TRACKS, null );
               selected = true;
               break;
            }
            selected = false;
            break;

         case R.id.goto_current_track:
            if( playlist != null && audioService != null )
            {
               boolean playing = playlist.matches( audioService.getPlaylist() );
               int position = playlist.getCurrentIndex();
               // The episode screen opens only when the service plays this list and a track is
               // current; otherwise a toast says there is none.
               if( playing && (position != -1) )
               {
                  Intent intent = new Intent( this, Podcast21225_Episode.class );
                  intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                  intent.putExtra( "TRACK_INDEX", position );
                  Podcast21225_PlaylistManager.setCurrentPlaylist( playlist );
                  startActivity( intent );
               }
               else
               {
                  Toast.makeText( this, R.string.no_current_track,
                                  Toast.LENGTH_LONG ).show();
               }
            }
            else
            {
               Toast.makeText( this, R.string.no_current_track,
                               Toast.LENGTH_LONG ).show();
            }
            selected = true;
            break;

         default:
            selected = false;
            break;
      }

      return selected || MenuHelper.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
   }

   /**
    * The list position is saved on every pause, and the rotation flag raised by
    * onRetainNonConfigurationInstance is cleared.
    */
   @Override
   protected void onPause()
   {
      ActivityTracker.onPause(this);
      super.onPause();

      saveListPosition();
      retainingConfig = false;
   }

   /**
    * For dialog 2, fills each section from the trackInfo fields and hides empty ones; for dialog
    * 3, starts the fetch that later replaces the progress dialog with dialog 2.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if( id == 2 )
      {
         if( showingTrackInfo && trackInfoView != null )
         {
            TextView tv = (TextView)trackInfoView.findViewById( R.id.title_text );
            if( tv != null )
            {
               String title = trackInfoTitle;
               // An empty title shows the track_has_no_title text instead.
               if( title != null && title.length() > 0 )
               {
                  tv.setText( trackInfoTitle );
               }
               else
               {
                  tv.setText( getString( R.string.track_has_no_title ));
               }
            }
            View label = trackInfoView.findViewById( R.id.artist_heading );
            View line = trackInfoView.findViewById( R.id.artist_line );
            tv = (TextView)trackInfoView.findViewById( R.id.artist_text );

            // Each section's heading, divider line and text are shown or hidden together; a null
            // view is skipped.
            if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
            {
               if( label != null )
               {
                  label.setVisibility( View.VISIBLE );
               }
               if( line != null )
               {
                  line.setVisibility( View.VISIBLE );
               }
               if( tv != null )
               {
                  tv.setText( trackInfoArtist );
                  tv.setVisibility( View.VISIBLE );
               }
            }
            else
            {
               if( label != null )
               {
                  label.setVisibility( View.GONE );
               }
               if( line != null )
               {
                  line.setVisibility( View.GONE );
               }
               if( tv != null )
               {
                  tv.setVisibility( View.GONE );
               }
            }
            label = trackInfoView.findViewById( R.id.album_heading );
            line = trackInfoView.findViewById( R.id.album_line );
            tv = (TextView)trackInfoView.findViewById( R.id.album_text );

            if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
            {
               if( label != null )
               {
                  label.setVisibility( View.VISIBLE );
               }
               if( line != null )
               {
                  line.setVisibility( View.VISIBLE );
               }
               if( tv != null )
               {
                  tv.setText( trackInfoAlbum );
                  tv.setVisibility( View.VISIBLE );
               }
            }
            else
            {
               if( label != null )
               {
                  label.setVisibility( View.GONE );
               }
               if( line != null )
               {
                  line.setVisibility( View.GONE );
               }
               if( tv != null )
               {
                  tv.setVisibility( View.GONE );
               }
            }
            label = trackInfoView.findViewById( R.id.year_heading );
            line = trackInfoView.findViewById( R.id.year_line );
            tv = (TextView)trackInfoView.findViewById( R.id.year_text );

            if( trackInfoYear != null && trackInfoYear.length() > 0 )
            {
               if( label != null )
               {
                  label.setVisibility( View.VISIBLE );
               }
               if( line != null )
               {
                  line.setVisibility( View.VISIBLE );
               }
               if( tv != null )
               {
                  tv.setText( trackInfoYear );
                  tv.setVisibility( View.VISIBLE );
               }
            }
            else
            {
               if( label != null )
               {
                  label.setVisibility( View.GONE );
               }
               if( line != null )
               {
                  line.setVisibility( View.GONE );
               }
               if( tv != null )
               {
                  tv.setVisibility( View.GONE );
               }
            }

            label = trackInfoView.findViewById( R.id.shoutcast_heading );
            line = trackInfoView.findViewById( R.id.shoutcast_line );
            tv = (TextView)trackInfoView.findViewById( R.id.shoutcast_text );

            if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
            {
               if( label != null )
               {
                  label.setVisibility( View.VISIBLE );
               }
               if( line != null )
               {
                  line.setVisibility( View.VISIBLE );
               }
               if( tv != null )
               {
                  tv.setText( trackInfoShoutcast );
                  tv.setVisibility( View.VISIBLE );
               }
            }
            else
            {
               if( label != null )
               {
                  label.setVisibility( View.GONE );
               }
               if( line != null )
               {
                  line.setVisibility( View.GONE );
               }
               if( tv != null )
               {
                  tv.setVisibility( View.GONE );
               }
            }
            label = trackInfoView.findViewById( R.id.description_heading );
            line = trackInfoView.findViewById( R.id.description_line );
            tv = (TextView)trackInfoView.findViewById( R.id.description_text );

            if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
            {
               if( label != null )
               {
                  label.setVisibility( View.VISIBLE );
               }
               if( line != null )
               {
                  line.setVisibility( View.VISIBLE );
               }
               if( tv != null )
               {
                  tv.setText( trackInfoDescription );
                  tv.setVisibility( View.VISIBLE );
                  ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if( scroll != null )
                  {
                     // The scroll is restored by a posted runnable so it runs after the dialog has
                     // been laid out.
                     scroll.post( new TrackInfoScrollRunnable( this, scroll ));
                  }
               }
            }
            else
            {
               if( label != null )
               {
                  label.setVisibility( View.GONE );
               }
               if( line != null )
               {
                  line.setVisibility( View.GONE );
               }
               if( tv != null )
               {
                  tv.setVisibility( View.GONE );
               }
            }
         }
      }
      else if( id == 3 )
      {
         AudioItem item = trackInfoItem;
         if( item != null )
         {
            // Live streams fetch station metadata unless their link failed before, in which case
            // empty metadata is shown at once; other tracks read their tags.
            if( item.getTrackType().isLiveStream() )
            {
               if( shouldFetchMetadata( item.getUri() ))
               {
                  trackInfoItem = item;
                  StreamInfoCallback callback = new StreamInfoCallback( this, item );
                  MetadataFetchTask2 loader = new MetadataFetchTask2( callback );
                  trackInfoLoader = loader;
                  loader.execute( new String[] { item.getUri() } );
               }
               else
               {
                  showMetadata( item, TrackMetadata.empty() );
               }
            }
            else
            {
               trackInfoItem = item;
               TrackInfoCallback callback = new TrackInfoCallback( this, item );
               // Assets are opened from the APK; other items are read from their URI by
               // StreamTrackTask.
               if( item.isAsset() )
               {
                  MetadataLoadTask loader = new MetadataLoadTask(callback);
                  trackInfoLoader = loader;
                  try
                  {
                     String af = item.getUri();
                     String folder = playlist.getFolder();
                     // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                     // folder gives "a.mp3".
                     String path = ( folder != null && !"".equals(folder) ) ? folder + "/" + af : af;
                     loader.execute( new AssetFileDescriptor[] { getAssets().openFd( path ) } );
                  }
                  catch( IOException e )
                  {
                     // An asset that cannot be opened still gets dialog 2, with title and
                     // description only.
                     e.printStackTrace();
                     trackInfoLoader = null;
                     trackInfoItem = null;
                     if( handler != null )
                     {
                        handler.post( new TrackInfoErrorRunnable( this, item ));
                     }
                  }
               }
               else
               {
                  StreamTrackTask loader = new StreamTrackTask( callback );
                  trackInfoLoader = loader;
                  loader.execute( new String[] { item.getUri() } );
               }
            }
         }
         else if( handler != null )
         {
            // With no item to show, NoItemRunnable is posted instead.
            handler.post( new NoItemRunnable( this ));
         }
      }
   }

   /**
    * Shows "go to current track" only while the service plays this list and a track is current.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem showCurrent = menu.findItem(R.id.goto_current_track);
      if( showCurrent != null )
      {
         if( playlist != null && audioService != null )
         {
            boolean playing = playlist.matches(audioService.getPlaylist());
            int curPosition = playlist.getCurrentIndex();
            showCurrent.setVisible( playing && (curPosition != -1) );
         }
         else
         {
            showCurrent.setVisible( false );
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();
      // Only expandable playlists refresh on return; an EXPANDED status expands again, SAVED
      // reloads with a one-day age, and other statuses leave the list as it is.
      if( playlistIsExpandable )
      {
         ActivityTracker.onRestart();

         PlaylistStatus status = Podcast21225_PlaylistManager.readStatus( this );
         if( status == PlaylistStatus.EXPANDED )
         {
            expandPlaylist();
         }
         else if( status == PlaylistStatus.SAVED )
         {
            loadPlaylist( DateUtils.DAY_IN_MILLIS );
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      // Kept until onResume, which applies it to the list view once and clears it.
      listState = savedInstanceState.getParcelable( "listState" );
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      if( listState != null )
      {
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }
      ActivityTracker.onResume(this);
   }

   /**
    * Marks a configuration change; onPause clears the mark.
    */
   @Override
   public Object onRetainNonConfigurationInstance()
   {
      retainingConfig = true;
      return super.onRetainNonConfigurationInstance();
   }

   /**
    * Saves everything onCreate reads back: list scroll state, the info item being fetched, the
    * last failed metadata link, dialog state and text, the refresh flags and the title line. The
    * keys must stay in step with onCreate.
    */
   @Override
   public void onSaveInstanceState(Bundle out)
   {
      super.onSaveInstanceState(out);

      listState = getListView().onSaveInstanceState();
      out.putParcelable("listState", listState);

      if( trackInfoItem != null )
      {
         out.putParcelable( "GettingTrackInfo", trackInfoItem );
      }

      out.putString( "LastBad7Html", lastBadHtml );
      out.putBoolean( "ShowingTrackInfo", showingTrackInfo );

      // The scroll offset is read only while dialog 2 is showing; otherwise the bundle gets no
      // TrackInfoScrollY and onCreate's default of 0 applies.
      if( showingTrackInfo && trackInfoView != null )
      {
         View scroll = trackInfoView.findViewById(R.id.scrollview);
         if( scroll != null )
         {
            trackInfoScrollY = scroll.getScrollY();
            out.putInt( "TrackInfoScrollY", trackInfoScrollY );
         }
      }

      out.putString("TrackInfoTitle", trackInfoTitle );
      out.putString("TrackInfoAlbum", trackInfoAlbum );
      out.putString("TrackInfoArtist", trackInfoArtist );
      out.putString("TrackInfoYear", trackInfoYear );
      out.putString("TrackInfoShoutcast", trackInfoShoutcast );
      out.putString("TrackInfoDescription", trackInfoDescription );

      out.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      out.putBoolean("NeedRefreshAction", needRefreshAction);
      out.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
      out.putString("StatusText", statusText);
   }

   /**
    * Binds both services and registers the four receivers. Each step runs only when not already
    * done, and onStop undoes each one and clears the matching flag or field.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      ActivityTracker.onStart(this);

      MenuHelper.styleActionBar( getSupportActionBar(), themeId );

      // Re-read on each start so a changed preference takes effect.
      playerType = PodcastPreferences.getDefaultPlayMode(this);

      startAudioService();

      if( !audioCacheBound && !audioCacheBinding )
      {
         audioCacheBinding = true;
         Intent intent = new Intent( "com.mivorio.dev341420.app596037.AudioCache.action.START", null, this, AudioCacheService.class );
         bindService( intent, audioCacheConnection, Context.BIND_AUTO_CREATE);
      }

      if( audioCacheReceiver == null )
      {
         // This filter covers every action AudioCacheServiceReceiver handles.
         IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR" );
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         audioCacheReceiver = new Podcast21225$AudioCacheServiceReceiver( this );
         if( audioCacheReceiver != null )
         {
            registerReceiver( audioCacheReceiver, intentFilter );
         }
      }

      if( localReceiver == null )
      {
         // This filter covers every action AudioServiceReceiver checks.
         IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev341420.app596037.broadcast.STATE_CHANGED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.broadcast.NOW_PLAYING_TEXT_CHANGED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.broadcast.POSITION_CHANGED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.broadcast.TRACK_CHANGED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.broadcast.ERROR" );
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         localReceiver = new Podcast21225$AudioServiceReceiver( this );
         if( localReceiver != null )
         {
            registerReceiver(localReceiver, intentFilter);
         }
      }

      if( ringtoneReceiver == null )
      {
         IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev341420.app596037.SetRingtoneService.RINGTONE_SET" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.SetRingtoneService.ERROR" );
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new Podcast21225$SetRingtoneReceiver( this );
         if( ringtoneReceiver != null )
         {
            registerReceiver(ringtoneReceiver, intentFilter);
         }
      }

      if( playlistReceiver == null )
      {
         // This filter covers every action PlaylistManagerReceiver checks.
         IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.PLAYLIST_LOADED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.PLAYLIST_SAVED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
         intentFilter.addAction( "com.mivorio.dev341420.app596037.Podcast21225.PlaylistManager.broadcast.ERROR" );
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new Podcast21225$PlaylistManagerReceiver( this );
         if( playlistReceiver != null )
         {
            registerReceiver(playlistReceiver, intentFilter);
         }
      }
   }

   /**
    * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
    * task, unbinds both services, unregisters the receivers and drops view references, so
    * broadcasts arriving after this find no views to update.
    */
   @Override
   protected void onStop()
   {
      super.onStop();

      if( playlistIsExpandable && !Podcast21225_PlaylistManager.isSaving( this ))
      {
         savePlaylist();
      }

      if( cacheSyncTask != null )
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if( serviceBound || serviceBinding )
      {
         // Unbinds also while a binding is still pending, so a connection that never arrived is
         // released.
         unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

      PodcastListAdapter adapter = (PodcastListAdapter)getListAdapter();
      if( adapter != null )
      {
         // The adapter stops reading cache states before the cache service is unbound.
         adapter.setAdapterSource( (AdapterSource) null );
      }

      if( audioCacheBound || audioCacheBinding )
      {
         unbindService(audioCacheConnection);
         audioCacheBound = false;
         audioCacheBinding = false;
      }

      if( audioCacheReceiver != null )
      {
         unregisterReceiver(audioCacheReceiver);
         audioCacheReceiver = null;
      }

      if( localReceiver != null )
      {
         unregisterReceiver(localReceiver);
         localReceiver = null;
      }

      if( ringtoneReceiver != null )
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if( playlistReceiver != null )
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      trackTitleView = null;
      // AudioServiceReceiver and UpdateRunnable skip their updates while seekBar is null.
      seekBar = null;

      hideRefreshProgress();
      ActivityTracker.onStop(this);
   }

   @Override
   protected void onUserLeaveHint()
   {
      AudioService service = audioService;
   }

   /*
    * The helpers below are written for this screen. Other families build helpers of the same names
    * for their own screens, so these are nested here and the call sites stay as written.
    */

   /**
    * Binds the list screen to the audio service. The service takes this screen's playlist when it
    * has none, or its own list replaces this screen's when the two match. Only the flag is cleared
    * on disconnect; the service reference is kept.
    */
   static final class AudioServiceConnection implements ServiceConnection
   {
      final Podcast21225 activity;

      AudioServiceConnection( Podcast21225 activity )
      {
         this.activity = activity;
      }

      public final void onServiceConnected( ComponentName name, IBinder binder )
      {
         // The binder is cast to ServiceBinder, so AudioService must return one from onBind.
         activity.audioService = (AudioService)((ServiceBinder)binder).getService();
         activity.serviceBound = true;
         if( activity.playlist != null && activity.audioService != null )
         {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // An empty service playlist counts as none and gets this screen's list.
            if( servicePlaylist == null || servicePlaylist.size() == 0 )
            {
               activity.audioService.setPlaylist( activity.playlist );
               activity.audioService.setPlayerType( 2 );
            }
            else if( activity.playlist.matches( servicePlaylist ))
            {
               // Adopting the service's own object means index changes the service makes show up
               // in this screen's rows.
               activity.playlist = servicePlaylist;
               activity.audioService.setPlayerType( 2 );
               PodcastListAdapter adapter = (PodcastListAdapter)activity.getListAdapter();
               if( adapter != null )
               {
                  adapter.setPlaylist( servicePlaylist );
               }
            }
            // The list is redrawn in each case, which can also trigger the one-time initial
            // selection.
            activity.updateListAdapter( activity.getListView() );
         }
         // The menu is rebuilt so goto_current_track reflects the new service state.
         activity.invalidateOptionsMenu();
      }

      public final void onServiceDisconnected( ComponentName name )
      {
         activity.serviceBound = false;
      }
   }

   /**
    * Binds the list screen to the cache service, loads this screen's cache file and gives the
    * service to the list adapter as its status source.
    */
   static final class AudioCacheServiceConnection implements ServiceConnection
   {
      final Podcast21225 activity;

      AudioCacheServiceConnection( Podcast21225 activity )
      {
         this.activity = activity;
      }

      public final void onServiceConnected( ComponentName name, IBinder binder )
      {
         activity.audioCacheService = (AudioCacheService)((ServiceBinder)binder).getService();
         activity.audioCacheBound = true;
         // The same file name as the LOADED check in AudioCacheServiceReceiver.
         activity.audioCacheService.loadCache( "Podcast21225_cache.dat" );
         if( activity.audioService != null && activity.playlist != null
             && activity.playlist.matches( activity.audioService.getPlaylist() ))
         {
            // Autoplay is turned on only when the service is playing this screen's list.
            activity.audioService.setAutoPlay( true );
         }
         PodcastListAdapter adapter = (PodcastListAdapter)activity.getListAdapter();
         if( adapter != null )
         {
            adapter.setAdapterSource( activity.audioCacheService );
         }
         // Redrawing lets rows show cache states as soon as the service is available.
         activity.updateListAdapter( activity.getListView() );
      }

      public final void onServiceDisconnected( ComponentName name )
      {
         activity.audioCacheBound = false;
         // Only cacheSource is cleared; audioCacheService keeps its last reference.
         activity.cacheSource = null;
         PodcastListAdapter adapter = (PodcastListAdapter)activity.getListAdapter();
         if( adapter != null )
         {
            adapter.setAdapterSource( null );
         }
      }
   }

   /**
    * Moves the seek bar and the time text to the service position, and runs again a second later
    * while the service plays. Does nothing while there is no seek bar.
    */
   static final class UpdateRunnable implements Runnable
   {
      final Podcast21225 activity;

      UpdateRunnable( Podcast21225 activity )
      {
         this.activity = activity;
      }

      public final void run()
      {
         // A missing service or seek bar ends the cycle without reposting.
         if( activity.audioService == null || activity.seekBar == null )
         {
            return;
         }
         int position = activity.audioService.getPosition();
         activity.seekBar.setProgress( position );
         if( activity.currentTimeView == null )
         {
            activity.currentTimeView = (TextView)activity.findViewById( R.id.time_current );
         }
         if( activity.currentTimeView != null )
         {
            // A position of -1 shows "0:00".
            activity.currentTimeView.setText( position != -1 ? TimeFormatter.formatMillis( position ) : "0:00" );
         }
         if( activity.audioService.isPlaying() )
         {
            // Reposted on the seek bar only while the service plays, so the cycle ends by itself
            // when playback stops.
            activity.seekBar.postDelayed( activity.updateRunnable, 1000 );
         }
      }
   }

   /**
    * Receives the station metadata of a stream. A link that gave no usable answer (-1: I/O failure,
    * -3: not a 7.html body) is remembered, so the next request for it shows empty metadata at once.
    */
   static final class StreamInfoCallback implements PlaybackEventListener
   {
      final Podcast21225 activity;
      final AudioItem item;

      StreamInfoCallback( Podcast21225 activity, AudioItem item )
      {
         this.activity = activity;
         this.item = item;
      }

      public final void onResult( TrackMetadata metadata )
      {
         activity.showMetadata( item, metadata );
      }

      public final void onError( String url, int code )
      {
         // Other error codes are not remembered, so that link is fetched again next time.
         if( code == -3 || code == -1 )
         {
            activity.lastBadHtml = url;
         }
      }
   }

   /**
    * Replaces the progress dialog with the track info dialog, filled from the file's tags. Missing
    * tags give empty sections, which onPrepareDialog hides.
    */
   static final class TrackInfoCallback implements DownloadCallback
   {
      final Podcast21225 activity;
      final AudioItem item;

      TrackInfoCallback( Podcast21225 activity, AudioItem item )
      {
         this.activity = activity;
         this.item = item;
      }

      public final void onInfoLoaded( MediaInfo info )
      {
         // The progress dialog is removed and the fetch fields cleared before dialog 2 shows, so
         // the finished fetch is not saved as still pending.
         activity.removeDialog( 3 );
         activity.trackInfoItem = null;
         activity.trackInfoLoader = null;
         activity.trackInfoTitle = item.getTitle();
         activity.trackInfoArtist = ( info != null ) ? info.getArtist() : "";
         activity.trackInfoAlbum = ( info != null ) ? info.getAlbum() : "";
         activity.trackInfoYear = ( info != null ) ? info.getYear() : "";
         activity.trackInfoShoutcast = "";
         activity.trackInfoDescription = item.getDescription();
         // New info starts scrolled to the top.
         activity.trackInfoScrollY = 0;
         // Raising this flag lets onPrepareDialog fill dialog 2 and onSaveInstanceState keep it
         // across rotation.
         activity.showingTrackInfo = true;
         activity.showDialog( 2 );
      }
   }

   /**
    * An asset that could not be opened still gets the track info dialog, with title and
    * description only.
    */
   static final class TrackInfoErrorRunnable implements Runnable
   {
      final Podcast21225 activity;
      final AudioItem item;

      TrackInfoErrorRunnable( Podcast21225 activity, AudioItem item )
      {
         this.activity = activity;
         this.item = item;
      }

      public final void run()
      {
         activity.removeDialog( 3 );
         // Empty metadata leaves the title and description and blanks the stream section.
         activity.fillTrackInfo( item, TrackMetadata.empty() );
         activity.showingTrackInfo = true;
         activity.showDialog( 2 );
      }
   }

   /**
    * Cancelling the progress dialog aborts the running track info request.
    */
   static final class ProgressCancelListener implements DialogInterface.OnCancelListener
   {
      final Podcast21225 activity;

      ProgressCancelListener( Podcast21225 activity )
      {
         this.activity = activity;
      }

      public final void onCancel( DialogInterface dialog )
      {
         // With no loader running, for example once results were posted, the cancel changes
         // nothing here.
         if( activity.trackInfoLoader != null )
         {
            activity.trackInfoLoader.cancel( true );
            activity.trackInfoLoader = null;
            activity.trackInfoItem = null;
            activity.removeDialog( 3 );
         }
      }
   }
}
