/*
 * Mutable record for one media item and its track list, owned by a MediaItemOwner. The strings and
 * the list all start empty rather than null.
 */
package com.mivorio.dev341420.app596037;

import java.util.ArrayList;
import java.util.List;

final class MediaItemInfo {
    final MediaItemOwner owner;
    String name;
    String author;
    String album;
    String path;
    List tracks;

    private MediaItemInfo(MediaItemOwner owner) {
        this.owner = owner;

        //Initialize
        name = "";
        author = "";
        album = "";
        path = "";
        tracks = new ArrayList();
    }

    MediaItemInfo(MediaItemOwner owner, byte b) {
        this(owner);
    }
}
