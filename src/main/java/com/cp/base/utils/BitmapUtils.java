package com.cp.base.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file scaled down by a power of two until it fits width x height.
 */
public class BitmapUtils {

    public static Bitmap reduceBitmapFromPath(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width || options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
