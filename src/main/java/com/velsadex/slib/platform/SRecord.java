/*
 * Base for stored records: it holds the id, leaves versioning and text encoding to subclasses, and
 * adds static helpers that show record pictures. Resource pictures are tagged with version and
 * resource so repeated calls skip reloading. Uri pictures go through loadCached, which reads a
 * JPEG named by the uri's MD5 from the slib_images cache folder, or else decodes the uri at screen
 * size with EXIF rotation and writes that file. clearImageCache deletes the folder's files so
 * later calls decode again.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.net.Uri;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.velsadex.slib.utils.SEncryption;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * A stored record: its id, and its text form for storage. Also shows record pictures, keeping
 * those from a uri in a cache folder once they are scaled down.
 */
public abstract class SRecord {
    private static final String TAG = "SRecord";
    private static final boolean DEBUG = false;

    private static final String IMAGE_CACHE_DIR = "slib_images";

    public int id;

    /**
     * Copy constructor that takes only the id; a null source leaves id at 0.
     */
    protected SRecord(SRecord other) {
        if (other != null) id = other.id;
    }

    protected abstract long ver();

    public abstract SRecord decode(String data);

    public abstract String encode();

    /**
     * ver is the version of the app's drawables; a view that still shows this drawable of this
     * version is left as is.
     */
    public static void showImage(long ver, ImageView imgView, int drawableRes, int cornerRadiusDp) {
        String key = ver + ":" + drawableRes;
        setCorner(imgView, cornerRadiusDp);
        // Skipped only when the tag matches and a drawable is still set; the corner is applied
        // first either way.
        if (key.equals(imgView.getTag()) && imgView.getDrawable() != null) return;
        imgView.setImageResource(drawableRes);
        imgView.setTag(key);
    }

    /**
     * Shows the picture at uri, scaled to the screen, or failResId (0 for none) when it cannot be
     * opened.
     */
    public static void showImage(ImageView imgView, String uri, int cornerRadiusDp, int failResId) {
        Context context = imgView.getContext();
        setCorner(imgView, cornerRadiusDp);
        Bitmap bitmap = loadCached(context, uri);
        if (bitmap == null) {
            // With failResId 0 the view is left with no picture.
            imgView.setImageResource(failResId);
        } else {
            imgView.setImageBitmap(bitmap);
        }
        // The tag is set to the uri even when loading failed.
        imgView.setTag(uri);
    }

    /**
     * True when the picture at uri cannot be opened.
     */
    public static boolean failToShowImage(Context context, String uri) {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in == null;
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return true;
        }
    }

    public static void clearImageCache(Context context) {
        File[] files = cacheDir(context).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.delete()) log("not deleted: " + f);
        }
    }

    private static Bitmap loadCached(Context context, String uri) {
        // The file name is the uri's MD5, so each uri maps to one cache file.
        File file = new File(cacheDir(context), SEncryption.md5(uri) + ".jpg");
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            // An unreadable cache file falls through to decoding the uri again, which then
            // overwrites it.
            if (bitmap != null) return bitmap;
        }

        // The longest screen side is passed as both the width and height limit; for example, a
        // 1080x2400 screen gives 2400 for each, whatever the orientation.
        int size = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels);
        SImageManager im = SImageManager.getInstance();
        Uri publicUri = im.getPublicUri(context, uri);
        if (publicUri == null) return null;
        Bitmap bitmap = SFileManager.getPublicBitmap(context, publicUri, im.getImageRotateDegree(context, uri), size, size);
        if (bitmap == null) return null;
        // A failed write is only logged; the decoded bitmap is still returned.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
        return bitmap;
    }

    private static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), IMAGE_CACHE_DIR);
        // A mkdirs failure is only logged; the File is returned anyway, and a later cache write
        // into it ends in loadCached's catch.
        if (!dir.exists() && !dir.mkdirs()) log("no cache dir");
        return dir;
    }

    private static void setCorner(ImageView imgView, int cornerRadiusDp) {
        // A zero or negative radius turns clipping off, which also undoes an earlier round corner
        // on a reused view.
        if (cornerRadiusDp <= 0) {
            imgView.setClipToOutline(false);
            return;
        }
        final float radius = SScreen.dpToPx(cornerRadiusDp);
        imgView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        imgView.setClipToOutline(true);
    }

    private static void log(String msg) {
    }
}
