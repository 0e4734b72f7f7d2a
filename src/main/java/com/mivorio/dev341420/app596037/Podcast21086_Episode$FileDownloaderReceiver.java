/*
 * Shows the file downloader's progress, cancellation and failure for the shown track on the
 * episode screen, and ignores broadcasts about any other URI. Progress with a known total updates
 * both the status text and the shared download progress bar. Cancellation and errors hide the bar.
 * Each handled broadcast ends by refreshing the download menu entries.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21086_Episode$FileDownloaderReceiver extends BroadcastReceiver
{
  final Podcast21086_Episode episode;
  
  public Podcast21086_Episode$FileDownloaderReceiver(Podcast21086_Episode episode)
  {
    this.episode = episode;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      // An empty URI never matches, which also covers the empty string getCurrentUrl returns when
      // no track is shown.
      boolean isCurrentFile = uri != null && uri.length() >0 && uri.equals(episode.getCurrentUrl());
      if (isCurrentFile)
      {
        long fileSize = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES", 0);
        long totalSize = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.TOTAL_BYTES", 0);
        // A zero or missing total means the size is unknown, so only the bytes received are
        // reported and the bar is left as it was.
        if (totalSize > 0)
  
        {
          episode.setStatusText(TimeFormatter.formatProgress(context, fileSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize)));
          // Both sizes go through the same conversion to int, so the bar's max and progress share
          // one unit.
          int scaledFileSize = TimeFormatter.toProgressUnits(fileSize);
          int scaledTotalSize = TimeFormatter.toProgressUnits(totalSize);
          if (episode.downloadProgress == null)
            episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
          if (episode.downloadProgress != null)
          {
            episode.downloadProgress.setMax(scaledTotalSize);
            episode.downloadProgress.setProgress(scaledFileSize);
            // The bar stays visible until the scaled progress reaches the scaled total; for
            // example, 40 of max 100 shows it, and 100 of 100 hides it.
            episode.downloadProgress.setVisibility(scaledFileSize < scaledTotalSize ? View.VISIBLE : View.GONE);
          }
        }
        else
        {
          episode.setStatusText(TimeFormatter.formatBytes(context, fileSize, context.getString(R.string.downloading_x_bytesize))); 
        }
        // The download menu entries are refreshed for every matching tick, with or without a known
        // total.
        episode.updateMenuItems();
      }
    }
    else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      boolean isCurrentFile = uri != null && uri.length() >0 && uri.equals(episode.getCurrentUrl());
      if (isCurrentFile)
      {
        // Cancellation sets the status and hides the bar; the cache receiver's own CANCELLED case
        // refreshes status and menu too.
        episode.updateStatus(CacheState.CANCELLED);
        if (episode.downloadProgress == null)
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        if (episode.downloadProgress != null)
          episode.downloadProgress.setVisibility(View.GONE);
        episode.updateMenuItems();
      }
    }
    else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(action))
    {
      String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
      boolean isCurrentFile = uri != null && uri.length() >0 && uri.equals(episode.getCurrentUrl());
      if (isCurrentFile)
      {
        // A non-empty message from the downloader is shown through the error format; otherwise the
        // ERROR label is used.
        String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
        if (message != null && message.length() >0)
          episode.setStatusText(context.getString(R.string.error_message, message));
        else
          episode.updateStatus(CacheState.ERROR);
        // The bar is looked up lazily here in case no progress broadcast has filled the field yet.
        if (episode.downloadProgress == null)
          episode.downloadProgress = (ProgressBar) episode.findViewById(R.id.download_progress);
        if (episode.downloadProgress != null)
          episode.downloadProgress.setVisibility(View.GONE);
        episode.updateMenuItems();
      }
    }
  }
}
