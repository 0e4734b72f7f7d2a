package com.mivorio.dev341420.app596037;

/**
 * One row of a SHOUTcast server's status page (7.html): listener counts, stream status, bitrate
 * and the current song.
 */
public final class TrackMetadata {
    // Callers compare against this instance by identity.
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int streamStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    TrackMetadata(int current, int status, int peak, int max, int unique, int rate, String song) {
        currentListeners = current;
        streamStatus = status;
        peakListeners = peak;
        maxListeners = max;
        uniqueListeners = unique;
        bitrate = rate;
        songTitle = (song != null) ? song : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    // Non-zero while the stream is on the air.
    public int getStreamStatus() {
        return streamStatus;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }
}
