/*
 * Declares what a bound client can do with the cache service: choose the current cache file, start
 * or cancel downloads, and read or change cached items, each keyed by its source URI string.
 */
package com.fennedex.rayyanstudio;

import android.app.PendingIntent;

/**
 * What a bound client asks of AudioCacheService: which cache file is current, downloads into the
 * cache, and the cached items by URI.
 */
public interface AudioCacheApi {
    /**
     * Hears every state change of a cached item.
     */
    interface StatusListener {
        /**
         * AudioCacheMap calls this from setState, including through updateProgress, while it holds
         * the map's lock, so an implementation should return quickly.
         */
        void onStatusChanged(String fromUri, CacheItem.State state);
    }

    String getCacheDirectory();

    void mergeCacheFile(String filename);

    void setCurrentFile(String filePath);

    boolean downloadFile(String fromUri);

    boolean download(String fromUri, boolean force, boolean autoPlay, PendingIntent completionIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setItemEnabled(String fromUri, boolean enabled);

    void setItemState(String fromUri, CacheItem.State state);

    void setItemProgress(String fromUri, int progress);

    void updateItemProgress(String fromUri, int progress, CacheItem.State state);

    CacheItem getCacheItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isSaved(String fromUri);

    String getFilePath(String fromUri);

    String getItemTempPath(String fromUri);
}
