/*
 * Loads pictures by URL on three daemon worker threads and shows them on image views from the main
 * thread. display checks the chosen cache first and only starts a load on a miss; load downloads
 * and decodes off the main thread, caches the result, then posts it back through a main-looper
 * handler. The imageViews map records the latest key asked for each view, and the posted task sets
 * the picture only if that key still matches, so a view reused for another URL keeps its newer
 * picture. The single instance is created lazily, and clearInstance stops its workers and empties
 * both caches.
 */
package com.m123.chat.android.library.view;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads pictures from their URL on a pool of worker threads and keeps them in two caches: the
 * profile pictures and the album (and message) contents. A picture is cached per URL and size.
 */
public class PictureLoader {

    /**
     * Three workers means at most three downloads run at once; further requests wait in the
     * executor's queue.
     */
    private static final int NB_THREADS = 3;
    /**
     * Connect and read timeouts in milliseconds, so a stalled server makes download give up after
     * 15 s in either phase.
     */
    private static final int TIMEOUT = 15000;

    private static PictureLoader instance = null;

    private final LruCache<String, Bitmap> pictureCache;
    private final LruCache<String, Bitmap> albumCache;

    /** The key of the last picture asked for each image view, so a late picture is not set on a recycled view. */
    private final Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    /**
     * Daemon threads do not keep the process alive, and shutdownNow interrupts whatever download
     * is running.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(NB_THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "picture-loader");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Results are posted here because only the main thread may touch views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PictureLoader(Context context) {
        // Each cache takes an eighth of the memory given to the application
        long memory = Runtime.getRuntime().maxMemory();
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // getMemoryClass is in megabytes, so a 256 MB class gives 268435456 bytes and each
                // cache 32 MB; without a context or service the VM's maxMemory is used instead.
                memory = am.getMemoryClass() * 1024L * 1024L;
            }
        }
        // The min keeps the int cast from overflowing when an eighth of the memory is above
        // Integer.MAX_VALUE.
        int cacheSize = (int) Math.min(memory / 8, Integer.MAX_VALUE);
        pictureCache = new BitmapCache(cacheSize);
        albumCache = new BitmapCache(cacheSize);
    }

    /**
     * @param context used to size the caches; may be null
     */
    public static synchronized PictureLoader getInstance(Context context) {
        // Later calls ignore their context, so the caches keep the size computed on the first
        // call.
        if (instance == null) {
            instance = new PictureLoader(context);
        }
        return instance;
    }

    /**
     * Drop the loader: its workers are stopped and its caches released.
     */
    public static synchronized void clearInstance() {
        if (instance != null) {
            // After shutdownNow, load returns at once on this instance, so nothing new is queued;
            // the next getInstance builds a new loader with fresh caches.
            instance.shutdown();
            instance.clearAlbumCache();
            instance.clearPictureCache();
            instance = null;
        }
    }

    public void clearAlbumCache() {
        albumCache.evictAll();
    }

    public void clearPictureCache() {
        pictureCache.evictAll();
    }

    /**
     * Stop the workers; pictures still waiting are not loaded.
     */
    public void shutdown() {
        executorService.shutdownNow();
    }

    /**
     * Display a profile picture
     */
    public void displayPicture(String url, int width, int height, ImageView imageView) {
        display(pictureCache, url, width, height, imageView);
    }

    /**
     * Display an album or message content
     */
    public void displayAlbumPicture(String url, int width, int height, ImageView imageView) {
        display(albumCache, url, width, height, imageView);
    }

    /**
     * Load a profile picture into the cache only
     */
    public void preLoadPicture(String url, int width, int height) {
        // Skips the download when the picture is already cached at this size; with no view, the
        // worker only fills the cache.
        if (pictureCache.get(getKey(url, width, height)) == null) {
            load(pictureCache, url, width, height, null);
        }
    }

    /**
     * Remove an album or message content from the cache
     */
    public void removeAlbumPicture(String url, int width, int height) {
        albumCache.remove(getKey(url, width, height));
    }

    private void display(LruCache<String, Bitmap> cache, String url, int width, int height, ImageView imageView) {
        String key = getKey(url, width, height);
        // Recorded before the cache lookup, so any load still running for an older key of this
        // view will no longer set its picture.
        imageViews.put(imageView, key);
        Bitmap bitmap = cache.get(key);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // Clears the previous picture at once so a reused view does not show another URL's
            // picture while it waits.
            imageView.setImageDrawable(null);
            load(cache, url, width, height, imageView);
        }
    }

    /**
     * Load the picture on a worker, then set it on the main thread if the view still waits for it
     */
    private void load(final LruCache<String, Bitmap> cache, final String url, final int width, final int height, final ImageView imageView) {
        // Submitting to a shut-down executor throws RejectedExecutionException, so requests after
        // shutdown are dropped here instead.
        if (executorService.isShutdown()) {
            return;
        }
        final String key = getKey(url, width, height);
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker because another task, such as a pre-load of the same
                // key, may have cached it while this one waited.
                Bitmap bitmap = cache.get(key);
                if (bitmap == null) {
                    bitmap = download(url, width, height);
                    // A failed download is not cached, so the next request for this key tries
                    // again.
                    if (bitmap != null) {
                        cache.put(key, bitmap);
                    }
                }
                if (bitmap != null && imageView != null) {
                    final Bitmap loaded = bitmap;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread; the picture is dropped if the view has
                            // since been asked for another key.
                            if (key.equals(imageViews.get(imageView))) {
                                imageView.setImageBitmap(loaded);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Download and decode a picture, scaled down to about the asked size
     * @return the picture, null when it can't be loaded
     */
    private static Bitmap download(String url, int width, int height) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream is = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            is.close();
            byte[] data = out.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass decodes only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sampleSize = 1;
            // Doubles the sample size while halving once more still leaves both sides at least the
            // asked size: a 1000x800 picture asked at 200x200 gives 2, then 4 (250x200), and stops
            // since 125 is below 200. A width or height of 0 or less keeps the full size.
            while (width > 0 && height > 0 && options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
            // A fresh Options object, so inJustDecodeBounds is off and the second decode returns
            // real pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String getKey(String url, int width, int height) {
        // The same URL at another size is a separate entry, for example url_100x100 and
        // url_200x200.
        return url + "_" + width + "x" + height;
    }

    /**
     * A cache sized in bytes
     */
    private static class BitmapCache extends LruCache<String, Bitmap> {

        BitmapCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Entries are measured in bytes, so the cache's max size is a byte budget: a 250x200
            // ARGB_8888 picture counts 200000.
            return bitmap.getByteCount();
        }
    }
}
