/*
 * Shows the file downloader's progress, cancellation and errors for the episode's current URI.
 * PROGRESS updates the status text, progress bar and download menu; CANCELLED and ERROR hide the
 * bar and refresh the menu. Broadcasts for other URIs have no effect, and so does the DOWNLOADED
 * action, which is also in this receiver's filter.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21231_Episode$FileDownloaderReceiver extends BroadcastReceiver {
   final Podcast21231_Episode episode;

   public Podcast21231_Episode$FileDownloaderReceiver(Podcast21231_Episode episode) {
      this.episode = episode;
   }

   public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS".equals(action)) {
         String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
         if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES", 0L);
            long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.TOTAL_BYTES", 0L);
            // A total of 0 or less means the size is unknown: only the byte count is shown, and
            // the bar is left unchanged.
            if (totalBytes > 0L) {
               this.episode.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
               // Both byte counts go through the same conversion, so progress and max stay in the
               // same units.
               int progress = TimeFormatter.toProgressUnits(progressBytes);
               int max = TimeFormatter.toProgressUnits(totalBytes);
               // The view is looked up once and kept on the episode, where the cache receiver uses
               // it too.
               if (this.episode.downloadProgress == null) {
                  this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
               }

               if (this.episode.downloadProgress != null) {
                  this.episode.downloadProgress.setMax(max);
                  this.episode.downloadProgress.setProgress(progress);
                  ProgressBar progressBar = this.episode.downloadProgress;
                  int visibility;
                  // The bar stays visible until progress reaches max. For example, 500 of 1000
                  // units shows it, and 1000 of 1000 hides it.
                  if (progress < max) {
                     visibility = View.VISIBLE;
                  } else {
                     visibility = View.GONE;
                  }

                  progressBar.setVisibility(visibility);
               }
            } else {
               this.episode.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
            }

            // The menu is refreshed on every progress event so the download and cancel items
            // follow the cache state.
            this.episode.updateDownloadMenu();
         }
      } else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED".equals(action)) {
         String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
         if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            // A cancelled download sets the CANCELLED label and hides the bar.
            this.episode.setStatus(CacheState.CANCELLED);
            if (this.episode.downloadProgress == null) {
               this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
            }

            if (this.episode.downloadProgress != null) {
               this.episode.downloadProgress.setVisibility(View.GONE);
            }

            this.episode.updateDownloadMenu();
         }
      } else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(action)) {
         String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
         if (uri != null && uri.length() > 0 && uri.equals(this.episode.getCurrentUri())) {
            String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
            // A present message is shown through the error_message format; otherwise the generic
            // ERROR label is used.
            if (errorMessage != null && errorMessage.length() > 0) {
               this.episode.setStatusText(context.getString(R.string.error_message, new Object[]{errorMessage}));
            } else {
               this.episode.setStatus(CacheState.ERROR);
            }

            if (this.episode.downloadProgress == null) {
               this.episode.downloadProgress = (ProgressBar)this.episode.findViewById(R.id.download_progress);
            }

            if (this.episode.downloadProgress != null) {
               this.episode.downloadProgress.setVisibility(View.GONE);
            }

            this.episode.updateDownloadMenu();
         }
      }

   }
}
