/*
 * Reads tags from an asset file descriptor on a background thread and delivers a MediaInfo on the
 * main thread. doInBackground passes its first argument to extractMetadata. That method fills a
 * MediaInfoBuilder from MediaMetadataRetriever keys, and it falls back to MediaInfo.empty() when
 * the descriptor is null or reading throws. onPostExecute passes the result to the listener only
 * when the task was not cancelled, and onCancelled drops the listener.
 */
package com.mivorio.dev341420.app596037;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public final class MetadataLoadTask extends AsyncTask implements TrackInfoTask {
    private DownloadCallback listener;

    public MetadataLoadTask(DownloadCallback eventSink) {
        //Forward
        listener = eventSink;
    }

    /**
     * At least one descriptor is required, and only fd[0] is read.
     */
    private static MediaInfo extractMetadata(AssetFileDescriptor... fd) {
        // Declare variables
        MediaMetadataRetriever mtr = new MediaMetadataRetriever();

        if (fd[0] != null) {
            try {
                // Forward
                mtr.setDataSource(fd[0].getFileDescriptor(), fd[0].getStartOffset(), fd[0].getLength());

                // Extract
                final MediaInfoBuilder miBuilder = new MediaInfoBuilder();
                final MediaInfo mi;

                // Each value is the raw string from the retriever, or null when the tag is absent.
                // The artist falls back to the album artist when the track has no artist tag.
                mi = miBuilder.
                        title(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)). // Title

                        artist((mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null) ? mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)). // Artist or album artist

                        album(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)). // Album

                        year(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)). // Year

                        duration(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)). // Duration

                        genre(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)). // Genre

                        build();

                // The finally block still releases the retriever after this return.
                return mi;
            } catch (IllegalArgumentException iae) {
                // Report and fall back to the empty result
                iae.printStackTrace();

            } catch (RuntimeException rte) {
                // Any other runtime failure also ends in the empty result once the retriever has
                // been released.
                rte.printStackTrace();

            } finally {
                // Cleanup the retriever.
                try { mtr.release(); } catch (Exception ignored) { } // declares IOException from API 29 on
            }
        }

        // Return empty result
        return MediaInfo.empty();

    }

    @Override
    protected final void onCancelled() {
        //Remove hard ref to listener
        listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Declare variables
        final MediaInfo info;

        info = (MediaInfo) result;

        //Dispatch as delegate
        if ((!isCancelled()) && (listener != null)) {
            listener.onInfoLoaded(info);
        }
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        // args[0] must be an AssetFileDescriptor; a null one yields MediaInfo.empty().
        return MetadataLoadTask.extractMetadata((AssetFileDescriptor) args[0]);
    }
}
