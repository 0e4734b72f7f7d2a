/*
 * Turns file downloader broadcasts for progress, cancellation and errors into status text, a
 * download progress bar and refreshed menu items on the episode screen. Each branch acts only when
 * the broadcast's FROM_URI equals the activity's current URI. The progress bar view is looked up
 * lazily into the activity's downloadProgress field and shared with the cache receiver, which also
 * hides it. DOWNLOADED is in the filter that onStart registers for this receiver, but no branch
 * here handles it.
 */
package com.mivorio.dev341420.app596037;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

public class Podcast21225_Episode$FileDownloaderReceiver extends BroadcastReceiver {
    /**
     * The activity whose status text, progress bar and menu items are updated. It is set once in
     * the constructor.
     */
    final Podcast21225_Episode episode;

    public Podcast21225_Episode$FileDownloaderReceiver(Podcast21225_Episode episode) {
        super();
        this.episode = episode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.PROGRESS".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev341420.app596037.extra.TOTAL_BYTES", 0);
                    // With a known total, the text reads "x of y" and the bar is driven. With a
                    // total of 0 or less, only the bytes received so far are shown and the bar is
                    // left as it was.
                    if (total > 0) {
                        String progText = TimeFormatter.formatProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
                        episode.setStatusText(progText);
                        // Both counts pass through the same toProgressUnits conversion, so the
                        // bar's fill follows the byte ratio. This also keeps the int range of
                        // setMax and setProgress in use for long byte counts.
                        int current = TimeFormatter.toProgressUnits(progress);
                        int max = TimeFormatter.toProgressUnits(total);
                        if (episode.downloadProgress == null) {
                            episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                        }
                        if (episode.downloadProgress != null) {
                            episode.downloadProgress.setMax(max);
                            episode.downloadProgress.setProgress(current);
                            // The bar hides itself once the current value reaches the maximum. For
                            // example, a total of 5 MB with 5 MB received gives current == max,
                            // which sets GONE.
                            episode.downloadProgress.setVisibility(current < max ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
                        String sizeText = context.getString(R.string.downloading_x_bytesize);
                        episode.setStatusText(TimeFormatter.formatBytes(context, progress, sizeText));
                    }
                    // The menu is refreshed on every progress event, so the cancel item appears as
                    // soon as the cache reports DOWNLOADING. updateMenuItems invalidates the menu
                    // only when something actually changed.
                    episode.updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.CANCELLED".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    // The CANCELLED label replaces any "x of y" progress text left on screen.
                    episode.showStatus(CacheState.CANCELLED);
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    // The bar is hidden after a cancel, because progress events will no longer
                    // arrive to hide it.
                    if (episode.downloadProgress != null) {
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                }
            }
        }
        else if ("com.mivorio.dev341420.app596037.FileDownloader.broadcast.ERROR".equals(action)) {
            String uri = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.FROM_URI");
            if (uri != null && uri.length() > 0) {
                if (uri.equals(episode.getCurrentUri())) {
                    String message = intent.getStringExtra("com.mivorio.dev341420.app596037.extra.ERROR_MESSAGE");
                    // A non-empty message is formatted into the status text. Otherwise the generic
                    // ERROR label is used.
                    if (message != null && message.length() > 0) {
                        episode.setStatusText(context.getString(R.string.error_message, message));
                    }
                    else {
                        episode.showStatus(CacheState.ERROR);
                    }
                    if (episode.downloadProgress == null) {
                        episode.downloadProgress = (ProgressBar)episode.findViewById(R.id.download_progress);
                    }
                    if (episode.downloadProgress != null) {
                        // After an error, the bar is hidden for the same reason as after a cancel.
                        episode.downloadProgress.setVisibility(View.GONE);
                    }
                    episode.updateMenuItems();
                }
            }
        }
    }
}
