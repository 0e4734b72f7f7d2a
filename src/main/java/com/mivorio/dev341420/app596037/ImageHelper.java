package com.mivorio.dev341420.app596037;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * Sets a screen's background image, decoded no larger than needed for the display.
 */
public final class ImageHelper {
    private ImageHelper() {
    }

    /**
     * A null view is left alone; when memory runs out the view keeps no image.
     */
    public static void loadImage(ImageView view, Resources resources, int drawableId) {
        if (view == null) {
            return;
        }
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(resources, drawableId, options);
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            int sampleSize = 1;
            while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                    && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
                sampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            view.setImageBitmap(BitmapFactory.decodeResource(resources, drawableId, options));
        } catch (OutOfMemoryError e) {
            view.setImageDrawable(null);
        }
    }
}
