/*
 * Loads a picture from a content URI in two passes. The first reads only its size, and the second
 * decodes it at a power-of-two reduction chosen from that size. A rotation is applied last when
 * one is asked for. Any exception from opening, decoding or rotating yields null.
 */
package com.velsadex.slib.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.InputStream;

public class SFileManager {
    private static final String TAG = "SFileManager";
    private static final boolean DEBUG = false;

    /**
     * Decodes the picture at uri, halved until it fits maxW x maxH, then turned by degree. Null
     * when it cannot be read.
     */
    public static Bitmap getPublicBitmap(Context context, Uri uri, int degree, int maxW, int maxH) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, opts);
            }
            // Doubles the sample while both sides, reduced that much, still reach the limits. For
            // example, 4000x3000 with limits of 1000x1000 stops at 2, which gives about 2000x1500.
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= maxW && opts.outHeight / (sample * 2) >= maxH) sample *= 2;

            // Fresh options, so the bounds-only flag from the first pass is not carried into the
            // real decode.
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bitmap;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, opts);
            }
            if (bitmap == null || degree == 0) return bitmap;

            Matrix m = new Matrix();
            m.postRotate(degree);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
    }

    private static void log(String msg) {
    }
}
