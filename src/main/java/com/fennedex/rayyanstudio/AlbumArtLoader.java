/*
 * Fetches and decodes album art off the main thread and caches it by URL for the life of the
 * process. Every load runs on one shared worker, so requests are handled in order, one at a time,
 * and a later request for a URL already decoded gets the cached object without reading the
 * network. Results are posted through a Handler on the main looper, so callbacks run on the main
 * thread.
 */
package com.fennedex.rayyanstudio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads album art from an http or file URL on one worker thread, and keeps it by address, so that
 * the tracks of a playlist, which share its art, read it once. The callback hears, on the main
 * thread, the art and STATUS_LOADED or STATUS_CACHED, or STATUS_FAILED alone.
 */
final class AlbumArtLoader {
    /**
     * The three codes are negative and distinct, and each load ends with exactly one
     * onAlbumArtStatus call.
     */
    static final int STATUS_LOADED = -1;
    static final int STATUS_FAILED = -2;
    static final int STATUS_CACHED = -3;
    private static final Map<String, AlbumArt> cache = new ConcurrentHashMap<>();
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    interface Callback {
        void onAlbumArtLoaded(AlbumArt albumArt);

        void onAlbumArtStatus(String albumArtUrl, int status);
    }

    static void load(String url, Callback callback) {
        // Bound to the main looper rather than the caller's, so load can be called from any
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        worker.execute(() -> {
            AlbumArt albumArt = cache.get(url);
            // Failure is the default, and only a successful decode turns it into STATUS_LOADED. A
            // stream that decodes to null, or an IOException, leaves it failed and caches nothing.
            int status = (albumArt != null) ? STATUS_CACHED : STATUS_FAILED;
            if (albumArt == null) {
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        albumArt = new AlbumArt(url, bitmap);
                        cache.put(url, albumArt);
                        status = STATUS_LOADED;
                    }
                } catch (IOException e) {
                    // reported as STATUS_FAILED
                }
            }
            AlbumArt loaded = albumArt;
            int code = status;
            mainHandler.post(() -> {
                if (loaded != null) {
                    callback.onAlbumArtLoaded(loaded);
                }
                callback.onAlbumArtStatus(url, code);
            });
        });
    }
}
