package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Minimal base type of the Noop*Handler files (the ad layer's placements). Nothing creates a
 * handler.
 */
public abstract class ActionHandler {
    protected abstract int getLayoutId();

    protected abstract boolean isHandled(Activity activity, View sender);

    protected abstract boolean isSkipped();

    protected abstract int getPriority();

    public abstract boolean isAvailable(Activity activity, ViewGroup container, AdContainer controller);

    public abstract boolean isReady(Activity activity);
}
