/*
 * The loader posts this when storage already has the icon. When it runs, it reads the drawable
 * from storage again. If the entry has gone by then, the callback is not called.
 */
package com.mivorio.dev341420.app596037;

import android.graphics.drawable.Drawable;

final class IconRedeliveryTask implements Runnable {
    final IconLoader loader;
    final IconRequest request;

    IconRedeliveryTask(IconLoader loader, IconRequest request) {
        this.loader = loader;
        this.request = request;
    }

    public final void run() {
        // Deliver existing drawable
        if (request.callback != null) {
            // Declare variables
            final Drawable drawable;
            drawable = loader.owner.storage.get(request.iconId);

            if (drawable != null) request.callback.onLoaded(drawable);
        }
    }
}
