/*
 * A mutable record for one URI. AudioCacheMap stores only state, saved and filePath, so progress
 * and tempPath start over after the map is read back.
 */
package com.fennedex.rayyanstudio;

/**
 * One cached URI: its download state and progress, whether its file is saved, the path of that
 * file, and the path the last download for it was given.
 */
public class CacheItem {
    public enum State {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    State state = State.READY;
    boolean saved;
    String filePath = "";
    String tempPath = "";
    int progress;

    /**
     * A new item, as for a URI that the map does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
