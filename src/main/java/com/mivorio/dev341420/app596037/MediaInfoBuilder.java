package com.mivorio.dev341420.app596037;

/**
 * Collects tags as MediaMetadataRetriever returns them (any may be null) into a MediaInfo.
 */
public final class MediaInfoBuilder {
    private String artist;
    private String album;
    private String year;

    public MediaInfoBuilder() {
    }

    // Title, duration and genre are read by the tasks, but nothing shows them: they are not kept.
    public MediaInfoBuilder title(String title) {
        return this;
    }

    public MediaInfoBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    public MediaInfoBuilder album(String album) {
        this.album = album;
        return this;
    }

    public MediaInfoBuilder year(String year) {
        this.year = year;
        return this;
    }

    public MediaInfoBuilder duration(String duration) {
        return this;
    }

    public MediaInfoBuilder genre(String genre) {
        return this;
    }

    public MediaInfo build() {
        return new MediaInfo(artist, album, year);
    }
}
