package com.mivorio.dev341420.app596037;

/**
 * The tags of an audio file that the track-information dialog shows. Built by MediaInfoBuilder.
 */
public final class MediaInfo {
    private static final MediaInfo EMPTY = new MediaInfo(null, null, null);

    private final String artist;
    private final String album;
    private final String year;

    // A null tag reads as "".
    MediaInfo(String artist, String album, String year) {
        this.artist = (artist != null) ? artist : "";
        this.album = (album != null) ? album : "";
        this.year = (year != null) ? year : "";
    }

    public static MediaInfo empty() {
        return EMPTY;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
