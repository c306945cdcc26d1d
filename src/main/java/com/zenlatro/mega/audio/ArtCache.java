package com.zenlatro.mega.audio;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import com.zenlatro.mega.audio.utils.BitmapHelper;
import com.zenlatro.mega.audio.utils.LogHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An utility class to handle fetching and managing bitmap for media art.
 */
public final class ArtCache {

    private static final String TAG = LogHelper.makeLogTag(ArtCache.class);

    /**
     * Every cache entry is a two-element array with the large art at index 0 and the icon at index
     * 1.
     */
    private static final int BIG_BITMAP_INDEX   = 0;
    private static final int ICON_BITMAP_INDEX  = 1;

    // Maximum size for album art image cache.
    private static final int MAX_ALBUM_ART_CACHE_SIZE = 12 * 1024 * 1024; // 12 MB

    // Maximum sizes for the album art
    private static final int MAX_ART_WIDTH = 800;  // pixels
    private static final int MAX_ART_HEIGHT = 480; // pixels
    private static final int MAX_ART_WIDTH_ICON = 128;  // pixels
    private static final int MAX_ART_HEIGHT_ICON = 128;  // pixels

    private static final ArtCache sInstance = new ArtCache();

    private final LruCache<String, Bitmap[]> mCache;
    private final Map<String, ArrayList<FetchListener>> mFetchingListeners;

    public static ArtCache getInstance() {
        return sInstance;
    }

    /**
     * Listener to decide when an image is fetched and loaded. Will
     * be called back even if the load fails (so a default album art
     * can be loaded in this case).
     */
    public abstract static class FetchListener {
        /**
         * Receives both the large art and the icon. The default onError only logs.
         */
        public abstract void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
        public void onError(String artUrl, Exception e) {
            LogHelper.e(TAG, e, "ArtFetchListener: error while downloading " + artUrl);
        }
    }

    private ArtCache() {
        LogHelper.d(TAG, "creating ArtCache");
        // The cache budget in bytes is the lower of 12 MB and a quarter of the heap limit. A 64 MB
        // heap gives min(12 MB, 16 MB) = 12 MB. A 32 MB heap gives 8 MB.
        final int maxSize = Math.min(MAX_ALBUM_ART_CACHE_SIZE,
                (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 4));

        mCache = new LruCache<String, Bitmap[]>(maxSize) {
            @Override
            protected int sizeOf(String key, Bitmap[] value) {
                // Entries are sized by the bytes of both bitmaps, so maxSize counts bytes, not
                // entries. Both array slots must be non-null.
                return value[BIG_BITMAP_INDEX].getByteCount()
                        + value[ICON_BITMAP_INDEX].getByteCount();
            }
        };

        mFetchingListeners = new HashMap<>();
    }

    /**
     * Returns true for a null array or when no bitmap has been recycled. Returns false as soon as
     * one has been.
     */
    private boolean checkNotRecycled(Bitmap[] result) {
        if (result != null) {
            for (Bitmap b : result) {
                if (b.isRecycled()) return false;
            }
        }
        return true;
    }

    public Bitmap getBigImage(String artUrl) {
        Bitmap[] result = mCache.get(artUrl);
        Bitmap bmp = result != null ? result[BIG_BITMAP_INDEX] : null;
        // A recycled bitmap is reported as null, the same as a cache miss.
        return result != null && bmp.isRecycled() ? null : bmp;
    }

    public Bitmap getIconImage(String artUrl) {
        Bitmap[] result = mCache.get(artUrl);
        Bitmap bmp = result != null ? result[ICON_BITMAP_INDEX] : null;
        return result != null && bmp.isRecycled() ? null : bmp;
    }

    /**
     * Fetches the art at the given URL, using the cached version when available.
     * <p/>
     * <p>The result is delivered to the given {@link FetchListener}, either right away
     * when the art is cached or once the download has finished.</p>
     *
     * @param artUrl URL for the music icon
     * @param listener listener notified with the fetched art or the error
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        // WARNING: for the sake of simplicity, simultaneous multi-thread fetch requests
        // are not handled properly: they may cause redundant fetches.

        Bitmap[] bitmap = mCache.get(artUrl);
        if (bitmap != null && checkNotRecycled(bitmap)) {
            // if the album art is already there, we return it immediately.
            LogHelper.d(TAG, "getOrFetch: album art is in cache, using it ", artUrl);
            listener.onFetched(artUrl, bitmap[BIG_BITMAP_INDEX], bitmap[ICON_BITMAP_INDEX]);
            return;
        }

        // Only one download runs per URL. Later callers are queued and notified when it ends.
        if (mFetchingListeners.containsKey(artUrl)) {
            // If it's already fetching, register the callback
            LogHelper.d(TAG, "getOrFetch: already fetching ", artUrl, ", listener registered.");
            mFetchingListeners.get(artUrl).add(listener);
            return;
        }

        // The list is copied into an ArrayList because the fixed-size list from Arrays.asList
        // would throw when later listeners are added.
        mFetchingListeners.put(artUrl, new ArrayList<>(Arrays.asList(listener)));

        LogHelper.d(TAG, "getOrFetch: starting asynctask to fetch ", artUrl);

        new AsyncTask<Void, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void[] objects) {
                try {
                    Bitmap bitmap = BitmapHelper.fetchAndRescaleBitmap(artUrl,
                            MAX_ART_WIDTH, MAX_ART_HEIGHT);

                    Bitmap icon = BitmapHelper.scaleBitmap(bitmap, MAX_ART_WIDTH_ICON, MAX_ART_HEIGHT_ICON);
                    Bitmap[] result = new Bitmap[]{bitmap, icon};
                    // The cache is filled on the background thread, before any listener is
                    // notified.
                    mCache.put(artUrl, result);

                    LogHelper.d(TAG, "doInBackground: putting bitmap in cache. cache size=" +
                            mCache.size());
                    return result;
                } catch (IOException e) {
                    // A failed download yields null, and each waiting listener then gets onError.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                List<FetchListener> listeners = mFetchingListeners.get(artUrl);
                for (FetchListener l : listeners) {
                    if (bitmaps == null) {
                        l.onError(artUrl, new IllegalArgumentException("got null bitmaps"));
                    } else {
                        l.onFetched(artUrl, bitmaps[BIG_BITMAP_INDEX], bitmaps[ICON_BITMAP_INDEX]);
                    }
                }
                // The URL is removed only after all listeners are notified. After a failure the
                // next fetch starts a new download. After a success it is served from the cache.
                mFetchingListeners.remove(artUrl);
            }
        }.execute();
    }
}
