/*
 * Starts an animation on a view when run. The view is held weakly, so a pending run does not keep
 * it alive. Nothing happens once the view is collected, when the animation is null, or when the
 * view is GONE.
 */
package com.mivorio.dev341420.app596037;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class ViewAnimationRunnable implements Runnable {
    private final WeakReference viewRef; // Target of the animation
    private final Animation animation;

    public ViewAnimationRunnable(View animationTarget, Animation animation) {
        viewRef = new WeakReference<>(animationTarget);
        this.animation = animation;
    }

    public final void run() {
        // Declare variables
        final View target;

        // Initialize
        target = (View) viewRef.get();
        final Animation anm;
        anm = animation;

        if ((target != null) && (anm != null) && (target.getVisibility() != View.GONE)) {
            target.startAnimation(anm);
        }
    }
}
