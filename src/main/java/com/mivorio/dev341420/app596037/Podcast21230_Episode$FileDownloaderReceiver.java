/*
 * Turns the file downloader's broadcasts about the shown track into status text, a progress bar
 * and menu updates. Progress shows a byte count as text and, when the total is known, on the bar.
 * Cancellation and errors hide the bar. Broadcasts for other URIs are ignored, and so are actions
 * not handled below.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Podcast21230_Episode$FileDownloaderReceiver extends BroadcastReceiver {
	final Podcast21230_Episode episode;

	public Podcast21230_Episode$FileDownloaderReceiver(Podcast21230_Episode episode) {
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();

		if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");

			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				long downloaded = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.TOTAL_BYTES", 0);
				// A total of 0, the default when the extra is absent, means the size is unknown.
				// In that case only the downloaded byte count is written, and the bar is left as
				// it was. Both counts pass through the same unit conversion before they reach the
				// bar, which hides itself once progress reaches max.
				if (total > 0) {
					episode.setStatusText(TimeFormatter.formatProgress(context, downloaded, total, context.getString(R.string.downloading_x_of_y_bytesize)));
					Podcast21230_Episode.updateDownloadProgress(episode, TimeFormatter.toProgressUnits(downloaded), TimeFormatter.toProgressUnits(total));
				} else {
					episode.setStatusText(TimeFormatter.formatBytes(context, downloaded, context.getString(R.string.downloading_x_bytesize)));
				}

				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");

			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				Podcast21230_Episode.displayCacheState(episode, CacheState.CANCELLED);

				Podcast21230_Episode.hideDownloadProgress(episode);

				episode.updateMenuItems();
			}
		} else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(intentAction)) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");

			if ((fromUri != null) && (fromUri.length() > 0) && (fromUri.equals(episode.getCurrentFile()))) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
				// A non-empty message is shown through the error string. Otherwise the generic
				// ERROR label is used.
				if ((errorMessage != null) && (errorMessage.length() > 0)) {
					episode.setStatusText(context.getString(R.string.error_message, errorMessage));
				} else {
					Podcast21230_Episode.displayCacheState(episode, CacheState.ERROR);
				}

				// The bar is hidden after an error as well as after a cancellation, so a stopped
				// download never leaves a partial bar behind.
				Podcast21230_Episode.hideDownloadProgress(episode);

				episode.updateMenuItems();
			}
		}
	}
}
