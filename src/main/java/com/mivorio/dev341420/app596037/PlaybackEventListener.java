package com.mivorio.dev341420.app596037;

/**
 * Receives a live stream's server status from MetadataFetchTask2 on the main thread.
 */
public interface PlaybackEventListener {
    /**
     * md is TrackMetadata.empty() after a failure.
     */
    void onResult(TrackMetadata md);

    /**
     * code: -1 I/O failure, -2 HTTP status other than 200, -3 page not in the status form. Called
     * before onResult(TrackMetadata.empty()).
     */
    void onError(String url, int code);
}
