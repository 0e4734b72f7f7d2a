package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Titles of the screens for the action bar's list navigation. Drop-down rows also show the
 * screen's icon from R.array.activity_000_icons, loaded through IconCache.
 */
final class ActivityListAdapter extends ArrayAdapter<String> {
    private final IconCache iconCache;

    ActivityListAdapter(Context context, String[] titles) {
        super(context, R.layout.sherlock_spinner_item, titles);
        iconCache = new IconCache(new LruIconStorage(context), context);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(android.R.layout.activity_list_item, parent, false);
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position));
        final ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
        // A recycled row drops the old icon; the tag makes a late result for another row miss.
        icon.setImageDrawable(null);
        icon.setTag(Integer.valueOf(position));
        iconCache.loadIcon(position, new ImageViewDrawableTarget(icon, position));
        return row;
    }
}
