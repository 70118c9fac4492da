/*
 * Caches bitmaps by string key behind weak references, through a lazily created shared instance.
 * Entries keep their keys after the bitmap is collected.
 */
package io.fruitful.helpmebuy.utils;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class KBitmapFactory {
    private static KBitmapFactory mInstance;
    private HashMap<String, WeakReference<Bitmap>> mCache;

    public KBitmapFactory() {
        if (mCache == null)
            mCache = new HashMap<String, WeakReference<Bitmap>>();
    }

    public static KBitmapFactory getInstance() {
        if (mInstance == null)
            mInstance = new KBitmapFactory();

        return mInstance;
    }

    public void deleteBitmap(String key) {
        mCache.remove(key);
    }

    public void deleteBitmapAll() {
        mCache.clear();
    }

    public void saveBitmap(String key, Bitmap image) {
        mCache.put(key, new WeakReference<Bitmap>(image));
    }

    /**
     * Returns null for a null key, a missing key, or a bitmap the garbage collector has already
     * reclaimed, so callers must be ready to reload.
     */
    public Bitmap retrieveBitmap(String key) {
        Bitmap image = null;

        if (key != null) {
            WeakReference<Bitmap> objectWeakReference = mCache.get(key);

            if (objectWeakReference != null)
                image = objectWeakReference.get();
        }

        return image;
    }
}
