/*
 * Keeps one shared link movement method whose touch handling catches a link that no app can open
 * and shows a toast; getMovementMethod sets that toast's message.
 */
package com.mivorio.dev341420.app596037;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Follows links in a text view; when no app can open a link, a toast shows the failure message
 * instead of the app stopping.
 */
public final class LinkMovementHelper extends LinkMovementMethod {
    private static LinkMovementHelper instance;
    /**
     * Each getMovementMethod call overwrites this on the shared instance, so every text view using
     * it shows the last caller's message.
     */
    private String failureMessage;

    private LinkMovementHelper() {
    }

    public static LinkMovementHelper getInstance() {
        // Created on the first call and reused after.
        if (instance == null) {
            instance = new LinkMovementHelper();
        }
        return instance;
    }

    public static MovementMethod getMovementMethod(String failureMessage) {
        final LinkMovementHelper helper = getInstance();
        helper.failureMessage = failureMessage;
        return helper;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            // Returning true marks the touch as handled once the toast is shown.
            Toast.makeText(widget.getContext(), failureMessage, Toast.LENGTH_SHORT).show();
            return true;
        }
    }
}
