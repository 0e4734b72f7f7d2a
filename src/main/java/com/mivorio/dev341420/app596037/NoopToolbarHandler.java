/*
 * ActionHandler that never acts: it returns layout id 0 and priority 0. It answers false for
 * availability, readiness, handling and skipping, whatever activity, view or container is passed.
 */
package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoopToolbarHandler extends ActionHandler {
    @Override
    protected final int getLayoutId() {
        // Zero is not a valid resource id, so this handler has no layout.
        return 0;
    }

    @Override
    protected final boolean isHandled(Activity activity, View sender) {
        return false;
    }

    @Override
    protected final boolean isSkipped() {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }

    @Override
    public final boolean isAvailable(Activity activity, ViewGroup container, AdContainer controller) {
        return false;
    }

    @Override
    public final boolean isReady(Activity activity) {
        return false;
    }
}
