/*
 * Renders two episode rows through PodcastListAdapter under Robolectric and checks each row's
 * title, date and cache-state text. The first item has a date and is downloading; the second has
 * no date and is ready. The second row reuses the first row's view, and a last check renders a row
 * after setAdapterSource(null).
 */
package com.mivorio.dev341420.app596037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Episode rows: title, date and the cache's state label. */
@RunWith(RobolectricTestRunner.class)
public class PodcastListAdapterTest {
    /**
     * Casts whatever view has that id, so a row layout without the id fails here with a
     * NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTitleDateAndCacheState() {
        Playlist playlist = new Playlist("test");
        AudioItem dated = new AudioItem(TrackType.REMOTE, "http://localhost/a.mp3", "First", "");
        dated.setDate("Mon, 05 Jan 2015 10:00:00 +0000");
        playlist.add(dated);
        playlist.add(new AudioItem(TrackType.REMOTE, "http://localhost/b.mp3", "Second", ""));
        AudioCacheMap cache = new AudioCacheMap();
        cache.setStatus("http://localhost/a.mp3", CacheState.DOWNLOADING);
        cache.setStatus("http://localhost/b.mp3", CacheState.READY);
        PodcastListAdapter adapter = new PodcastListAdapter(RuntimeEnvironment.getApplication(), playlist, cache,
                R.layout.podcast_list_row_podcast21086);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View first = adapter.getView(0, null, parent);
        assertEquals("First", text(first, R.id.title_text));
        // Only the year is checked, so the date's wording and time zone may vary.
        assertTrue(text(first, R.id.date_text).contains("2015"));
        assertEquals("Downloading", text(first, R.id.status_text));

        // Passing the first row as the recycled view means every field must be rewritten, or
        // "First" and "Downloading" would leak into this row.
        View second = adapter.getView(1, first, parent);
        assertEquals("Second", text(second, R.id.title_text));
        assertEquals("", text(second, R.id.date_text));
        // A READY entry is expected to show no label at all. Only DOWNLOADING gets text here.
        assertEquals("", text(second, R.id.status_text));

        adapter.setAdapterSource(null);
        // With null given to setAdapterSource, a row that was downloading must show an empty
        // status.
        assertEquals("", text(adapter.getView(0, null, parent), R.id.status_text));
    }
}
