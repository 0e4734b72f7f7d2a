/*
 * Stores icons as bitmaps in a Picasso LruCache keyed by the icon index. put converts any drawable
 * into a Bitmap. get wraps the cached bitmap in a new BitmapDrawable built with the resources of a
 * weakly held context.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.LruCache;

import java.lang.ref.WeakReference;

public final class LruIconStorage implements IconStorage {
    private final LruCache cache;
    private WeakReference contextRef = null;

    public LruIconStorage(Context context) {
        super();

        cache = new LruCache(context);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public final Drawable get(int iconId) {
        final Object object;
        // Keys are decimal strings, so icon 7 is cached under "7".
        object = cache.get(java.lang.Integer.toString(iconId));

        Resources res;
        res = null;

        if (contextRef != null) {
            final Context context;
            context = (Context) contextRef.get();

            if (context != null) {
                res = context.getResources();
            }
        }

        // Returns null when the bitmap has been evicted or the context has been collected. Each
        // call builds a new BitmapDrawable around the same cached bitmap.
        return (object != null && res != null) ? new BitmapDrawable(res, (Bitmap) object) : null;
    }

    @Override
    public final void put(int iconId, Drawable src) {
        // Declare variables
        Object bitmap;

        if (src instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) src).getBitmap();
        } else {
            // Declare variables
            int width = src.getIntrinsicWidth();

            // Drawables without an intrinsic size, such as colors, report -1; clamping to 1 keeps
            // createBitmap from rejecting the size.
            if (width <= 0) {
                width = 1;
            }

            int height = src.getIntrinsicHeight();

            if (height <= 0) {
                height = 1;
            }

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final android.graphics.Canvas canvas;

            canvas = new Canvas((Bitmap) bitmap);
            // The drawable is stretched over the whole bitmap, so the 1x1 fallback keeps a single
            // pixel.
            src.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            src.draw(canvas);
        }

        if (bitmap != null) cache.set(java.lang.Integer.toString(iconId), (Bitmap) bitmap);
    }

    @Override
    public final boolean contains(int iconId) {
        // An entry can be evicted between this check and a later get, which is why the loader also
        // checks get for null.
        return (cache.get(java.lang.Integer.toString(iconId)) != null);
    }
}
