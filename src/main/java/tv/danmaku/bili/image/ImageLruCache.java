package tv.danmaku.bili.image;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

import tv.danmaku.android.util.DebugLog;

/**
 * Memory cache of decoded images by key, sized in bytes of the bitmaps it holds.
 */
public class ImageLruCache extends LruCache<String, Drawable> {
    private static final String TAG = "ImageLruCache";

    private final String mName;

    /**
     * @param name    shown in the log when the cache is trimmed, may be null
     * @param maxSize in bytes; Integer.MAX_VALUE never evicts on its own
     */
    public ImageLruCache(String name, int maxSize) {
        super(maxSize);
        mName = name == null ? TAG : name;
    }

    @Override
    protected int sizeOf(String key, Drawable value) {
        if (value instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
            if (bitmap != null) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        }
        return 1;
    }

    public void onTrimMemoryAll() {
        DebugLog.dfmt(TAG, "%s: trim all (%d)", mName, size());
        evictAll();
    }

    /**
     * Drops everything when memory runs short, half the cache when the app goes to background.
     */
    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            onTrimMemoryAll();
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
            DebugLog.dfmt(TAG, "%s: trim to half (%d)", mName, size());
            trimToSize(size() / 2);
        }
    }
}
