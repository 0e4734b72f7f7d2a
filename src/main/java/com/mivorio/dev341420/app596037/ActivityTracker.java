package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics layer, which is not part of this app: the lifecycle and
 * attachLayout members do nothing, and execute runs the given task at once, so screens still open
 * through it.
 */
public final class ActivityTracker {
    private ActivityTracker() {
    }

    public static void prepare() {
    }

    /**
     * Runs the task on the caller's thread.
     */
    public static void execute(Activity activity, Runnable task) {
        task.run();
    }

    public static void attachLayout(Activity activity, LinearLayout content) {
    }

    public static void activityCreated(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onBackPressed(Activity activity) {
    }
}
