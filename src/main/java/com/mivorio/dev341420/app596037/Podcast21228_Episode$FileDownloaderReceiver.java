/*
 * Reflects the file downloader's progress, cancel and error broadcasts on the episode screen,
 * acting only when FROM_URI matches the track currently shown. Progress updates the status text
 * with the bytes read, and the total when it is known, and drives the download progress bar,
 * hiding it once complete. Cancel and error hide the bar and show the matching status. Every
 * handled case ends by refreshing the download menu items, which read the cache state through the
 * episode.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21228_Episode$FileDownloaderReceiver extends
		BroadcastReceiver {

	/**
	 * Activity that every branch updates; it is set once by the constructor.
	 */
	final Podcast21228_Episode episode;

	public Podcast21228_Episode$FileDownloaderReceiver(Podcast21228_Episode episode) {
		super();
		this.episode = episode;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			// A null or empty FROM_URI is dropped, so it can never match the "" that
			// getCurrentUrl() returns when no track is shown.
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUrl())) {
					long bytesRead = intent
							.getLongExtra(
									"com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES",
									0L);
					long totalBytes = intent
							.getLongExtra(
									"com.mivorio.dev341420.app596037.extra.TOTAL_BYTES",
									0L);
					// A total of 0, which is also the default when the extra is missing, means the
					// size is unknown. The status then shows only the bytes read and the bar is
					// left untouched.
					if (totalBytes > 0) {
						episode.setStatusText(TimeFormatter
								.formatProgress(context, bytesRead, totalBytes,
										context.getString(R.string.downloading_x_of_y_bytesize)));
						// Both counts go through the same TimeFormatter.toProgressUnits conversion
						// so max and progress stay on one int scale, as ProgressBar needs.
						int seekPosition = TimeFormatter
								.toProgressUnits(bytesRead);
						int seekTotal = TimeFormatter
								.toProgressUnits(totalBytes);
						if (episode.downloadProgress == null) {
							episode.downloadProgress = (ProgressBar) episode
									.findViewById(R.id.download_progress);
						}
						if (episode.downloadProgress != null) {
							episode.downloadProgress.setMax(seekTotal);
							episode.downloadProgress
									.setProgress(seekPosition);
							// The bar is visible while progress is below max and hides when they
							// are equal: 40 of 100 units shows it, 100 of 100 hides it.
							episode.downloadProgress
									.setVisibility(seekPosition < seekTotal ? View.VISIBLE
											: View.GONE);
						}
					} else {
						episode.setStatusText(TimeFormatter
								.formatBytes(
										context,
										bytesRead,
										context.getString(R.string.downloading_x_bytesize)));
					}
					episode.updateDownloadMenuItems();
				}
			}
		} else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED"
				.equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUrl())) {
					episode.showStatus(CacheState.CANCELLED);
					// The lazy lookup mirrors the PROGRESS branch, so the bar is hidden even if no
					// progress broadcast arrived first.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode
								.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadMenuItems();
				}
			}
		} else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(action)) {
			String fromUri = intent
					.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
			if (fromUri != null && fromUri.length() > 0) {
				if (fromUri.equals(episode.getCurrentUrl())) {
					String errorMessage = intent
							.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						episode.setStatusText(context.getString(
								R.string.error_message, errorMessage));
					} else {
						episode.showStatus(CacheState.ERROR);
					}
					// The bar is hidden after an error whether or not a message came with it.
					if (episode.downloadProgress == null) {
						episode.downloadProgress = (ProgressBar) episode
								.findViewById(R.id.download_progress);
					}
					if (episode.downloadProgress != null) {
						episode.downloadProgress.setVisibility(View.GONE);
					}
					episode.updateDownloadMenuItems();
				}
			}
		}
	}
}
