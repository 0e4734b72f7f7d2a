package com.mivorio.dev341420.app596037;

import android.content.Context;

/**
 * Tells whether the app has a drawable of a given name, e.g. "gallery".
 */
public final class ThemeHelper {
    public boolean lookup(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName()) != 0;
    }
}
