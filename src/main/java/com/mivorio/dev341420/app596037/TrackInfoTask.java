package com.mivorio.dev341420.app596037;

/**
 * A running track-information task, as the list screens hold it to cancel it. AsyncTask's own
 * cancel(boolean) implements it (MetadataFetchTask2, StreamTrackTask, MetadataLoadTask).
 */
public interface TrackInfoTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
