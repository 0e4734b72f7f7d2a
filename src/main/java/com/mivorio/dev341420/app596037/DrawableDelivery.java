/*
 * The loader posts this to the cache's handler so that a freshly loaded drawable reaches the
 * request's callback on that handler's thread. A request without a callback is skipped.
 */
package com.mivorio.dev341420.app596037;

import android.graphics.drawable.Drawable;

final class DrawableDelivery implements Runnable {
    final Drawable drawable;
    final IconRequest request;
    final IconLoader loader;

    DrawableDelivery(IconLoader loader, IconRequest request, Drawable drawable) {
        this.loader = loader;
        this.request = request;
        this.drawable = drawable;
    }

    public final void run() {
        // Ensure deliverable
        if (request.callback != null)
            request.callback.onLoaded(drawable);
    }
}
