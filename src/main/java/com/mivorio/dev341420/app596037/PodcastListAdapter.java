/*
 * Supplies one list row per playlist episode and fills in its title, its date as a relative span
 * and its download state. The rows read the playlist and the status source on each getView, so
 * both setters redraw the list. With a null playlist the list is empty. With a null source the
 * status text is blank.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode rows of a list screen: title, date and download state. The state comes from the
 * cache service while the screen is bound to it; without it the rows show no state.
 */
public final class PodcastListAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayoutId;
    private Playlist playlist;
    private AdapterSource source;

    public PodcastListAdapter(Context context, Playlist playlist, AdapterSource source, int rowLayoutId) {
        this.context = context;
        this.playlist = playlist;
        this.source = source;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * notifyDataSetChanged makes the list ask for its count and rows again, based on the new
     * playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Passing null, for example when the screen unbinds from the service, blanks every status
     * label on the next redraw.
     */
    public void setAdapterSource(AdapterSource source) {
        this.source = source;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id points to whatever item sits there after
        // setPlaylist.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled. A recycled row has its title, date and status rewritten below, so it
        // shows no values left from another item.
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        }
        final AudioItem item = getItem(position);
        if (item == null) {
            return row;
        }

        final TextView titleText = (TextView) row.findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(item.getTitle());
        }

        final TextView dateText = (TextView) row.findViewById(R.id.date_text);
        if (dateText != null) {
            final Date date = DateParser.parse(item.getDate());
            // Day resolution, so an item dated 30 hours ago reads as the day before. A date that
            // DateParser cannot parse leaves the text empty.
            dateText.setText(date == null ? "" : DateUtils.getRelativeTimeSpanString(date.getTime(),
                    System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS));
        }

        final TextView statusText = (TextView) row.findViewById(R.id.status_text);
        if (statusText != null) {
            // Starts empty, so when there is no source, no state, or a resting state, any label
            // left on a recycled row is cleared.
            String status = "";
            if (source != null) {
                final CacheState state = source.getStatus(item.getUri());
                // The resting states need no label.
                if (state != null && state != CacheState.NONE && state != CacheState.READY
                        && state != CacheState.STOPPED) {
                    status = state.getLabel(context);
                }
            }
            statusText.setText(status);
        }
        return row;
    }
}
