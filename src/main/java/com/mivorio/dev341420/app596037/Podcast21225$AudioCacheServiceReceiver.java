/*
 * Turns cache-service broadcasts into work on the podcast list screen it was built for. Status
 * changes and the loading of this screen's cache file redraw the list rows. A finished or
 * already-cached download can start playback of that track. Deletes and errors show a toast. It
 * reads and writes the activity's package-visible fields (playlist, audioService, cacheSyncTask)
 * directly, so it is only meaningful while registered, which Podcast21225 does in onStart and
 * undoes in onStop.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.Toast;

public class Podcast21225$AudioCacheServiceReceiver extends BroadcastReceiver
{
    /**
     * The screen whose list, playlist and service references each broadcast acts on; it is set
     * once and kept for the receiver's lifetime.
     */
    final Podcast21225 activity;


    public Podcast21225$AudioCacheServiceReceiver(Podcast21225 activity)
    {
        this.activity = activity;
    }


    @Override
    public void onReceive(Context context, Intent intent)
    {
        String act = intent.getAction();
        if( "com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(act) )
        {
            // The cast assumes the list adapter is a BaseAdapter; before the playlist is first
            // shown there may be no adapter at all, hence the null check.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if( adapter != null )
            {
                adapter.notifyDataSetChanged();
            }
        }
        else if( "com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(act) ||
                 "com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(act) )
        {
            final String fromUri = intent.getStringExtra( "com.mivorio.dev341420.app596037.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
                // Stays -1 when there is no playlist or the URI is not one of its tracks, so a
                // download finished for another screen's track cannot start playback here.
                int trackIndex = -1;
                if( activity.playlist != null )
                {
                    trackIndex = activity.playlist.indexOfUri( fromUri );
                }
                // Playback needs both a track of this list and the sender's autoplay extra; the
                // extra defaults to false, so a broadcast without it only completes quietly.
                if( trackIndex != -1 && intent.getBooleanExtra( "com.mivorio.dev341420.app596037.extra.AUTOPLAY", false ))
                {
                    // When the service is bound it is first handed this playlist, so the
                    // TRACK_INDEX sent below refers to the same positions; when it is not bound
                    // the intent is still sent and startAudioService binds afterwards.
                    if( activity.audioService != null )
                    {
                        activity.audioService.setPlaylist( activity.playlist );
                        activity.audioService.setPlayerType( 2 );
                        activity.audioService.setAutoPlay(true);
                    }
                    // Example: a download of the track at index 4 that finishes with autoplay set
                    // sends PLAY with TRACK_INDEX 4 and PLAYER_TYPE 2 to AudioService.
                    Intent playIntent = new Intent( "com.mivorio.dev341420.app596037.audio.action.PLAY", null, activity, AudioService.class);
                    playIntent.putExtra( "com.mivorio.dev341420.app596037.extra.TRACK_INDEX", trackIndex );
                    playIntent.putExtra( "com.mivorio.dev341420.app596037.extra.PLAYER_TYPE", 2 );
                    activity.startService(playIntent);
                    // startAudioService binds only when the screen is neither bound nor binding,
                    // so repeated broadcasts do not stack bindings.
                    activity.startAudioService();
                }
            }
        }
        else if( "com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(act) )
        {
            final String fromUri = intent.getStringExtra( "com.mivorio.dev341420.app596037.extra.FROM_URI" );
            if( fromUri != null && fromUri.length() > 0 )
            {
                if( activity.playlist != null )
                {
                    // The toast appears only when the deleted file belongs to a track in this
                    // screen's list.
                    if( activity.playlist.indexOfUri( fromUri ) != -1 )
                    {
                        Toast.makeText( activity, R.string.downloaded_file_deleted,
                                        Toast.LENGTH_LONG ).show();
                    }
                }
            }
        }
        else if( "com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(act) )
        {
            final String fileName = intent.getStringExtra( "com.mivorio.dev341420.app596037.extra.FILENAME" );
            // The cache service broadcasts LOADED for each cache file it loads; only the name this
            // screen passes to loadCache in AudioCacheServiceConnection starts a resync here.
            if( fileName != null && fileName.equals( "Podcast21225_cache.dat" ))
            {
                if( activity.cacheSyncTask != null )
                {
                    // A fetch task still running from an earlier LOADED is cancelled before being
                    // replaced, so the field refers to the newest task, which onStop cancels.
                    activity.cacheSyncTask.cancel(true);
                }
                activity.cacheSyncTask = new TrackInfoFetchTask(activity);
                if( activity.cacheSyncTask != null )
                {
                    activity.cacheSyncTask.execute();
                }

                // Rows are redrawn at once so cached states show even before the new fetch task
                // finishes.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        else if( "com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(act) )
        {
        }
        else if( "com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(act))
        {
            final String message = intent.getStringExtra( "com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE" );
            // A missing or empty message shows nothing.
            if( message != null && message.length() > 0 )
            {
                Toast.makeText( this.activity, message, Toast.LENGTH_LONG ).show();
            }
        }
    }
}
