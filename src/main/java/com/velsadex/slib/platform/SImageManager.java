package com.velsadex.slib.platform;

import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.InputStream;

/**
 * Pictures the user picked, kept as content uri strings.
 */
public class SImageManager {
    private static final String TAG = "SImageManager";
    private static final boolean DEBUG = false;

    private static SImageManager sInstance;

    public static SImageManager getInstance() {
        if (sInstance == null) sInstance = new SImageManager();
        return sInstance;
    }

    /**
     * The uri that opens the picture, or null for an empty one.
     */
    public Uri getPublicUri(Context context, String uri) {
        if (uri == null || uri.isEmpty()) return null;
        return Uri.parse(uri);
    }

    /**
     * The clockwise turn, in degrees, that the picture's EXIF orientation asks for; 0 when
     * unknown.
     */
    public int getImageRotateDegree(Context context, String uri) {
        Uri u = getPublicUri(context, uri);
        if (u == null) return 0;
        try (InputStream in = context.getContentResolver().openInputStream(u)) {
            if (in == null) return 0;
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return 0;
        }
    }

    private static void log(String msg) {
    }
}
