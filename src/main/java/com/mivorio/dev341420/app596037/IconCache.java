package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Holds the icon TypedArray only weakly. IconLoader obtains it again from the resources after it
 * has been collected.
 */
public final class IconCache {
    //Declare variables
    final android.os.Handler handler = new android.os.Handler();
    final IconLoader loaderTask = new IconLoader(this, (byte) 0);
    final IconStorage storage;
    final ArrayList queue;
    WeakReference contextRef = null;
    WeakReference iconArrayRef = null;
    private int iconArrayResId = 0;
    Thread loaderThread = new Thread(loaderTask);

    IconCache(IconStorage storage, Context context) {
        this.storage = storage;
        queue = new ArrayList();

        // reloadIcons obtains the array again from this same resource id.
        iconArrayResId = R.array.activity_000_icons;
        contextRef = new WeakReference<>(context);
        final android.content.res.Resources res;
        res = context.getResources();

        //Load into weakRef
        if (res != null)
            iconArrayRef = new WeakReference<>((TypedArray) res.obtainTypedArray(R.array.activity_000_icons));
    }

    /**
     * Queues a load of the icon at that index; the callback runs on this cache's handler. Each call
     * starts a new loader thread, since a thread cannot be restarted; IconLoader.run is synchronized,
     * so a later thread finds the queue already drained.
     */
    public final void loadIcon(int iconId, DrawableCallback callback) {
        final IconRequest request = new IconRequest(this, (byte) 0);
        request.iconId = iconId;
        request.callback = callback;
        synchronized (loaderTask) {
            queue.add(request);
        }
        loaderThread = new Thread(loaderTask);
        loaderThread.start();
    }

    public final void recycleIcons() {
        if (iconArrayRef != null) {
            final TypedArray arr;
            arr = (TypedArray) iconArrayRef.get();

            if (arr != null) {
                arr.recycle();
            }
        }
    }

    /**
     * Recycles the old array before obtaining a fresh one from the same resource id.
     */
    public final void reloadIcons(Resources resources) {
        recycleIcons();

        if (resources != null) {
            iconArrayRef = new WeakReference<>((TypedArray) resources.obtainTypedArray(iconArrayResId));
        }
    }
}
