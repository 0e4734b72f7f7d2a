package com.mivorio.dev341420.app596037;

/**
 * Receives the tags read by MetadataLoadTask or StreamTrackTask on the main thread.
 */
public interface DownloadCallback {
    /**
     * info is MediaInfo.empty() when no tags could be read.
     */
    void onInfoLoaded(MediaInfo info);
}
