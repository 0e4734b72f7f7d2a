package com.mivorio.dev341420.app596037;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (by its URL) off the main thread and passes them to the
 * listener unless the task was cancelled. The remote twin of MetadataLoadTask.
 */
public final class StreamTrackTask extends AsyncTask<String, Void, MediaInfo> implements TrackInfoTask {
    private DownloadCallback listener;

    public StreamTrackTask(DownloadCallback eventSink) {
        listener = eventSink;
    }

    /**
     * Any failure yields MediaInfo.empty().
     */
    @Override
    protected final MediaInfo doInBackground(String... args) {
        final MediaMetadataRetriever mtr = new MediaMetadataRetriever();
        try {
            mtr.setDataSource(args[0], new HashMap<String, String>());

            // Artist falls back to album artist, as in MetadataLoadTask.
            final String artist = mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new MediaInfoBuilder().
                    title(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).
                    artist((artist != null) ? artist : mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).
                    album(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).
                    year(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).
                    duration(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).
                    genre(mtr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).
                    build();
        } catch (RuntimeException rte) {
            rte.printStackTrace();
            return MediaInfo.empty();
        } finally {
            // release() declares IOException from API 29 on.
            try {
                mtr.release();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(MediaInfo result) {
        if ((!isCancelled()) && (listener != null)) {
            listener.onInfoLoaded(result);
        }
    }
}
