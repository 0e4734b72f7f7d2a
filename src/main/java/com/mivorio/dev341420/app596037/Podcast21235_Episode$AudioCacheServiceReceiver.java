/*
 * Reacts to audio-cache broadcasts for the episode screen it was built with. Most branches act
 * only when the broadcast's URI matches the item the screen shows. Finishing a download hides the
 * progress bar and records the new state; when autoplay was requested, it also starts the audio
 * service on the shown track. Deletion, cancellation, errors and status changes update the status
 * line and the menu items, and loading the screen's own cache file refreshes the menus.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class Podcast21235_Episode$AudioCacheServiceReceiver extends BroadcastReceiver {

	/**
	 * The activity that every branch updates; the constructor sets it once.
	 */
	final Podcast21235_Episode episode;

	@Override
	public void onReceive(
		Context context,
		Intent intent) {

		String action = intent.getAction();
		// LOADED is handled in the final else branch. Every other action goes through this chain,
		// and an action that matches no branch does nothing.
		if(!"com.mivorio.dev341420.app596037.AudioCache.broadcast.LOADED".equals(action)){
			if("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADING".equals(action)){
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				// A missing or empty URI never counts as a match, even when no item is shown, so
				// notices about other episodes are ignored.
				if(fileUri!=null&&fileUri.length()>0&&fileUri.equals(episode.getCurrentItemUrl()))
					episode.updateMenuItems();

			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.DOWNLOADED".equals(action)||"com.mivorio.dev341420.app596037.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)){
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if(fileUri!=null&&fileUri.length()>0&&fileUri.equals(episode.getCurrentItemUrl())){
					// A fresh download and a file already in the cache both end the download. The
					// bar is hidden first, then the menu is redrawn, which now shows Delete rather
					// than Download for the cached item.
					Podcast21235_Episode.hideDownloadProgress(episode);

					episode.updateMenuItems();

					// The flag travels with the download request: the activity's download-and-play
					// path passes true and a plain download passes false; it defaults to false
					// when missing.
					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev341420.app596037.extra.AUTOPLAY",false);
					if(autoPlay){
						Intent playIntent = new Intent(
							"com.mivorio.dev341420.app596037.audio.action.PLAY",
							null,
							episode.getApplicationContext(),
							AudioService.class);

						// The status is shown and saved as PLAYING before the play request goes
						// out. storeCacheStatus also saves the bound service's position when it
						// has one.
						Podcast21235_Episode.displayStatus(episode,CacheState.PLAYING);
						Podcast21235_Episode.storeCacheStatus(episode,fileUri,CacheState.PLAYING);

						// The index tells the service which playlist entry to play. Player type 2
						// is the value AudioServiceReceiver requires before it applies state
						// changes to this screen.
						playIntent.putExtra("com.mivorio.dev341420.app596037.extra.TRACK_INDEX",episode.currentIndex);
						playIntent.putExtra("com.mivorio.dev341420.app596037.extra.PLAYER_TYPE",2);
						Podcast21235_Episode.requestAudioService(episode,playIntent);
					} else{
						// Without autoplay the item is only marked DOWNLOADED, both on screen and
						// in the cache record.
						Podcast21235_Episode.displayStatus(episode,CacheState.DOWNLOADED);
						Podcast21235_Episode.storeCacheStatus(episode,fileUri,CacheState.DOWNLOADED);
					}
				}
			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.DELETED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if(fileUri!=null&&fileUri.length()>0&&fileUri.equals(episode.getCurrentItemUrl())){

					episode.setStatusMessage(context.getString(R.string.status_deleted));

					// The deleted message stays up until the posted runnable, which gets this
					// receiver, runs 4500 ms later.
					if( episode.handler!=null)
						episode.handler.postDelayed(new StatusResetRunnable2(this),4500L);

					Toast.makeText(
						episode,
						context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).
					show();
				}
			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if(fileUri!=null&&fileUri.length()>0&&fileUri.equals(episode.getCurrentItemUrl())){
					Podcast21235_Episode.displayStatus(episode,CacheState.CANCELLED);
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.ERROR".equals(action)){
				String fileUri =intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
				if(fileUri!=null&&fileUri.length()>0&&fileUri.equals(episode.getCurrentItemUrl())) {

					// A non-empty error text is wrapped in the error_message string; a missing or
					// empty one falls back to the generic ERROR label.
					String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
					if(message!=null&&message.length()>0)
						episode.setStatusMessage(context.getString(R.string.error_message,message));
					else
						Podcast21235_Episode.displayStatus(episode,CacheState.ERROR);
					episode.updateMenuItems();
				}
			} else if("com.mivorio.dev341420.app596037.AudioCache.broadcast.STATUS_CHANGE".equals(action)){
				// STATUS_CHANGE names its file in the FILE extra, not in FROM_URI like the other
				// cache broadcasts.
				String fileUri =intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILE");
				if(fileUri!=null&&fileUri.length()>0&&fileUri.equals(episode.getCurrentItemUrl())){
					String statusName = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.STATUS");
					if(statusName!=null){
						// valueOf needs the exact name of a CacheState constant and throws
						// IllegalArgumentException for any other text; a null status is skipped
						// above.
						CacheState status = CacheState.valueOf(statusName);
						Podcast21235_Episode.displayStatus(episode,status);
						episode.updateMenuItems();
					}
				}
			}
		} else{
			// LOADED carries a file name rather than a URI. Only a load of Podcast21235_cache.dat,
			// the file the activity's onStop saves, refreshes the menus.
			String filename = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FILENAME");
			if(filename!=null&&filename.equals("Podcast21235_cache.dat"))
				episode.updateMenuItems();
		}
	}

	/**
	 * The activity's onStart creates one of these per start and registers it for cache broadcasts;
	 * onStop unregisters it.
	 */
	public Podcast21235_Episode$AudioCacheServiceReceiver(
		Podcast21235_Episode episode) {
		super();
		this.episode=episode;
	}
}
