/*
 * Listens for file downloader broadcasts and shows download progress, cancellation and errors on
 * the episode screen for the track it displays. Each branch reads the FROM_URI extra and ignores
 * the broadcast unless it names the shown track. It then updates the status text and the shared
 * download progress bar, and ends by refreshing the download, cancel and delete menu items. The
 * progress bar is looked up lazily and stored on the episode, in the same field the audio cache
 * receiver hides when a download finishes.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21226_Episode$FileDownloaderReceiver extends BroadcastReceiver {

	/**
	 * The screen whose status text, progress bar and menu items every branch updates; it is set
	 * once in the constructor.
	 */
	final Podcast21226_Episode episode;
	public Podcast21226_Episode$FileDownloaderReceiver(final Podcast21226_Episode episode) {
		this.episode = episode;
	}
	
    /** (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(final Context context, final android.content.Intent intent) {
		final String receiveAction = intent.getAction();

		if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS".equals(receiveAction)) {
			// Download progress for a track; update display if track is current track
			final String fromUri = intent.getStringExtra(
									"com.mivorio.dev341420.app596037.extra.FROM_URI");
			// Empty URIs are rejected because getCurrentUri returns an empty string when no track
			// is shown, and the two would otherwise match.
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
				    // Both counts default to 0. A total of 0 or less means the size is unknown, so
				    // the else branch shows only the bytes received and leaves the progress bar as
				    // it was.
				    long contentLength = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES", 0);
				    long contentTotal = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.TOTAL_BYTES", 0);
				    
				    // Show download progress in status text
				    if (contentTotal > 0) {
				    	episode.setStatusText(
				    			TimeFormatter.formatProgress(
				    					context,
				    					contentLength, 
				    					contentTotal, 
				    					context.getString(R.string.downloading_x_of_y_bytesize)));
				    	
				    	// Update the progress bar
				    	int progress = TimeFormatter.toProgressUnits(contentLength);
				    	// Both counts go through the same toProgressUnits conversion, so the bar's
				    	// max and progress share one int unit.
				    	int total = TimeFormatter.toProgressUnits(contentTotal);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
				    		episode.downloadProgress.setMax(total);
				    		episode.downloadProgress.setProgress(progress);
				    		// The bar hides once progress reaches the total. For example, 500 of
				    		// 500 gives GONE, while 250 of 500 stays VISIBLE.
				    		episode.downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
						}
				    }
				    else {
				    	episode.setStatusText(
				    			TimeFormatter.formatBytes(
				    					context,
				    					contentLength, 
										context.getString(R.string.downloading_x_bytesize)));
				    }
								    
					// Set download / cancel / delete options
					episode.updateMenuItems();
				}
			}			
		}
		else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED".equals(receiveAction)) {
			// A queued or downloading track has been cancelled
			final String fromUri = intent.getStringExtra(
									"com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					// Marks the shown track as cancelled before hiding the bar, so the status
					// matches the cleared progress display.
					episode.setPlaybackStatus(CacheState.CANCELLED);
						
					// Remove the determinate progress bar
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					// Set download / cancel / delete options
					episode.updateMenuItems();
				}
			}			
		}
		else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(receiveAction)) {
			final String fromUri = intent.getStringExtra(
									"com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUri())) {
					// Show error message if specified
					final String errorMessage = intent.getStringExtra(
							"com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
					// A non-empty error message replaces the ERROR label; otherwise the generic
					// ERROR status is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(
								context.getString(R.string.error_message, 
								errorMessage));
					}
					else {
						episode.setPlaybackStatus(CacheState.ERROR);
					}
							
					// Remove the determinate progress bar
					if (episode.downloadProgress == null) {
						// The bar is hidden on error as well, so a failed download does not leave
						// a partly filled bar on screen.
						episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}

					// Set download / cancel / delete options			
					episode.updateMenuItems();
				}
			}
		}		
	}
}
