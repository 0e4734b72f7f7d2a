/*
 * Drains the owning IconCache's request queue on a background thread, taking requests from the
 * front. When storage already holds an id, the loader posts an IconRedeliveryTask. Otherwise it
 * reads the drawable from the cache's weakly held TypedArray, stores it, and posts a
 * DrawableDelivery to the cache's handler. Several loader threads may start, but run is
 * synchronized on this loader, so they drain the queue one after another.
 */
package com.mivorio.dev341420.app596037;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

final class IconLoader implements Runnable {
    final IconCache owner;

    private IconLoader(IconCache owner) {
        this.owner = owner;
    }

    IconLoader(IconCache owner, byte b) {
        this(owner);
    }

    public final void run() {

        // loadIcon adds requests under this same lock, so a caller of loadIcon waits until the
        // current drain ends.
        synchronized (this) {

            //Loop existing queue
            while (owner.queue.size() > 0) {

                // Declare variables
                final IconRequest ir;

                ir = (IconRequest) owner.queue.remove(0);

                //Ensure valid
                if (ir != null) {

                    //Skip loading if already in cache
                    if (owner.storage.contains(ir.iconId) && (owner.storage.get(ir.iconId) != null)) {
                        //Redeliver cached icon
                        owner.handler.post(new IconRedeliveryTask(this, ir));
                    } else {
                        // Declare variables
                        Context context = null;
                        android.content.res.TypedArray arr = null;

                        if (owner.contextRef != null)
                            context = (Context) owner.contextRef.get();

                        if (owner.iconArrayRef != null)
                            arr = (TypedArray) owner.iconArrayRef.get();

                        // If the weak reference to the array has been cleared, the array is
                        // obtained again from the context's resources before the request is given
                        // up.
                        if ((arr == null) && (context != null)) {
                            owner.reloadIcons(context.getResources());

                            if (owner.iconArrayRef != null)
                                arr = (TypedArray) owner.iconArrayRef.get();
                        }

                        //Ensure valid
                        if ((context != null) && (arr != null) && (ir != null) && (ir.iconId >= 0) && (ir.iconId < 0xFFFFFF) && (ir.iconId < arr.length())) {
                            try {
                                // Declare variables
                                Drawable drawable = null;
                                // A null drawable is neither stored nor delivered. A missing
                                // resource is caught below, and the request also ends without a
                                // callback.
                                drawable = arr.getDrawable(ir.iconId);

                                //Ensure valid
                                if (drawable != null) {
                                    //Store in cache
                                    owner.storage.put(ir.iconId, drawable);

                                    //Deliver drawable
                                    owner.handler.post(new DrawableDelivery(this, ir, drawable));
                                }
                            } catch (Resources.NotFoundException re) {

                            }
                        }
                    }
                }
            }
        }
    }
}
