/*
 * Receives progress, cancel and error broadcasts from the file downloader and shows them on the
 * episode screen, but only for the track it currently displays. Progress appears as text and, when
 * the total size is known, also on a progress bar whose values go through
 * TimeFormatter.toProgressUnits. Cancel and error hide that bar. Each handled branch ends by
 * recomputing the download menu items, so the menu follows the download's state.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21087_Episode$FileDownloaderReceiver
        extends BroadcastReceiver
{
    /**
     * Screen updated by this receiver. It is set once in the constructor.
     */
    final Podcast21087_Episode activity;

    public Podcast21087_Episode$FileDownloaderReceiver(final Podcast21087_Episode _activity) {
        super();
        this.activity = _activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            // A null, empty or non-matching URI leaves the screen untouched, so downloads of other
            // episodes do not overwrite its status line.
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri())) {
                final long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.TOTAL_BYTES", 0);
                // A total of 0 or less, which is also the default when the extra is missing, means
                // the size is unknown. In that case only the bytes received so far are shown, as
                // text.
                if (totalBytes > 0) {
                    activity.setStatusText(TimeFormatter.formatProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    // ProgressBar takes int values, so both long byte counts go through the same
                    // toProgressUnits conversion before they are used as maximum and progress.
                    final int progressKB = TimeFormatter.toProgressUnits(progressBytes);
                    final int totalKB = TimeFormatter.toProgressUnits(totalBytes);
                    if (activity.downloadProgress == null) {
                        activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
                    }
                    // The bar is found once and kept in the activity. If the layout has no such
                    // view, only the text is updated.
                    if (activity.downloadProgress != null) {
                        activity.downloadProgress.setMax(totalKB);
                        activity.downloadProgress.setProgress(progressKB);
                        // The bar hides itself as soon as progress reaches the total. For example,
                        // 500 of 500 units is GONE, while 499 of 500 stays VISIBLE.
                        activity.downloadProgress.setVisibility(progressKB < totalKB ? View.VISIBLE : View.GONE);
                    }
                } else {
                    // With no known total the bar is left as it was, and the text shows the byte
                    // count alone.
                    activity.setStatusText(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                activity.updateDownloadItems();
            }
        } else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri())) {
                // Cancel marks the track CANCELLED and hides the bar, so a partly filled bar does
                // not remain on screen.
                activity.updateStatus(CacheState.CANCELLED);
                if (activity.downloadProgress == null) {
                    activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
                }
                if (activity.downloadProgress != null) {
                    activity.downloadProgress.setVisibility(View.GONE);
                }
                activity.updateDownloadItems();
            }
        } else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(action)) {
            final String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && uri.equals(activity.getCurrentUri())) {
                // A non-empty error message is inserted into the error_message format string.
                // Without one, the generic ERROR label is used.
                final String res = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
                if (res != null && res.length() > 0) {
                    activity.setStatusText(context.getString(R.string.error_message, res));
                } else {
                    activity.updateStatus(CacheState.ERROR);
                }
                if (activity.downloadProgress == null) {
                    activity.downloadProgress = (ProgressBar) activity.findViewById(R.id.download_progress);
                }
                if (activity.downloadProgress != null) {
                    activity.downloadProgress.setVisibility(View.GONE);
                }
                activity.updateDownloadItems();
            }
        }
    }
}
