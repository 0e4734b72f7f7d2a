/*
 * Starts activities through ActivityTracker, always calling prepare before execute and wrapping
 * the Intent in a DeferredStart. startNamedActivity resolves a class name against the caller's
 * package. An Activity subclass is started with FLAG_ACTIVITY_CLEAR_TOP. Any other class is
 * instantiated, and each declared method named runIntent is invoked with the caller as its
 * argument.
 */
package com.mivorio.dev341420.app596037;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {
    public static void startActivity(Activity eventSource, Intent intent) {
        ActivityTracker.prepare();
        ActivityTracker.execute(eventSource, new DeferredStart(eventSource, intent));
    }

    public static void startNamedActivity(Activity eventSource, String className, String activityTag) {
        // Declare variables
        final String qualifiedName;
        // className must be relative to the package, so package "a.b" and className "Player" give
        // "a.b.Player".
        qualifiedName = eventSource.getPackageName() + '.' + className;

        try {
            final java.lang.Object object;
            final Class<Activity> clazz;
            final Class<?> clazz2;
            clazz = Activity.class;
            clazz2 = Class.forName(qualifiedName);

            if (clazz.isAssignableFrom(clazz2)) {
                final Intent intent;
                intent = new Intent(eventSource, clazz2);
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityTracker.prepare();
                ActivityTracker.execute(eventSource, new DeferredStart(eventSource, intent));
            } else {
                // This needs an accessible no-argument constructor; otherwise the
                // InstantiationException or IllegalAccessException below is caught and nothing
                // runs.
                object = clazz2.newInstance();

                for (Method method : clazz2.getDeclaredMethods()) {
                    if (method.getName().equals("runIntent")) {
                        try {
                            // Exceptions thrown inside runIntent arrive wrapped and are dropped
                            // here.
                            method.invoke(object, eventSource);
                        } catch (InvocationTargetException e) {
                            // Catch exception silently.
                        }
                    }
                }
            }
// Catch exceptions; an unknown class is logged, the others are swallowed.
        } catch (ClassNotFoundException e) {
            final String s;
            s = "Unknown class '" + qualifiedName + "' for '" + activityTag + "' activity.";
            android.util.Log.e("ActivityLauncher", s, e);
        } catch (java.lang.InstantiationException e) {

        } catch (java.lang.IllegalAccessException eu) {

        }
    }
}
