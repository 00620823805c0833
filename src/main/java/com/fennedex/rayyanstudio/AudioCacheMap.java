/*
 * Keeps one record per URI in insertion order and evicts the oldest once the limit is passed,
 * deleting that record's file and reporting it. Setters go through item, which creates a record on
 * first use, so setting any field of an unknown URI adds that URI and can cause an eviction.
 * Getters go through getItem, which returns a throwaway record instead. After a map is shared,
 * every access to items holds the map's lock. read and write define the stored form.
 */
package com.fennedex.rayyanstudio;

import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CacheItems by URI, at most maxSize of them: one more drops the oldest and deletes its file. A
 * map is stored as the item count, then per item its URI, state, saved flag and file path.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String fromUri, String path, boolean deleted);
    }

    /**
     * With maxSize 0, every put evicts the entry it just added, so this map stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * The directory for downloaded files. AudioCacheService.onCreate sets it.
     */
    static String directory;
    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    /**
     * removeEldestEntry runs after each insertion. For example, with maxSize 2, adding a third URI
     * evicts the first one inserted. Order is by insertion, not by access, so reading or updating
     * an item does not protect it. The listener field is read at eviction time, so it can be
     * replaced after construction.
     */
    public AudioCacheMap(final int maxSize, DeleteListener listener) {
        this.deleteListener = listener;
        this.items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(eldest.getValue().filePath);
                // When there is no file, the entry is still evicted but the listener is not
                // called. The listener hears only about delete attempts, with their result.
                if (file.isFile()) {
                    boolean deleted = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * The map gets the default size limit, so a file holding more records than that keeps only the
     * last ones and deletes the files of the earlier ones while reading. A state name that matches
     * no constant makes valueOf throw IllegalArgumentException. Progress and temp path are not
     * stored and start at their defaults.
     */
    static AudioCacheMap read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (int count = data.readInt(); count > 0; count--) {
            CacheItem item = map.item(data.readUTF());
            item.state = CacheItem.State.valueOf(data.readUTF());
            item.saved = data.readBoolean();
            item.filePath = data.readUTF();
        }
        return map;
    }

    /**
     * Writes records in insertion order, so a map read back keeps the same eviction order. The
     * stream is flushed but not closed, because the caller owns it.
     */
    synchronized void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
        data.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            data.writeUTF(entry.getKey());
            data.writeUTF(entry.getValue().state.name());
            data.writeBoolean(entry.getValue().saved);
            data.writeUTF(entry.getValue().filePath);
        }
        data.flush();
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A new path in the directory, ending in the URI's last path segment. It becomes the item's
     * temp path.
     */
    synchronized String createFilePath(String fromUri) {
        // The nanoTime prefix keeps two downloads of the same URI from sharing a name. For
        // example, a URI ending in /song.mp3 gives a path like directory/123456_song.mp3. The item
        // is created if the map does not hold it yet.
        String path = new File(directory, System.nanoTime() + "_" + Uri.parse(fromUri).getLastPathSegment()).getPath();
        item(fromUri).tempPath = path;
        return path;
    }

    /**
     * The other map's items replace this map's items for the same URIs.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        // putAll inserts through put, so new URIs go to the end and can evict this map's oldest
        // items. URIs already present keep their position but take the other map's record object,
        // which both maps then share.
        items.putAll(other.items);
    }

    private CacheItem item(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The record returned for an unknown URI is not stored, so changes made to it are lost.
     */
    synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    boolean isSaved(String fromUri) {
        return getItem(fromUri).saved;
    }

    synchronized void setSaved(String fromUri, boolean saved) {
        item(fromUri).saved = saved;
    }

    CacheItem.State getState(String fromUri) {
        return getItem(fromUri).state;
    }

    synchronized void setState(String fromUri, CacheItem.State state) {
        item(fromUri).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(fromUri, state);
        }
    }

    String getFilePath(String fromUri) {
        return getItem(fromUri).filePath;
    }

    synchronized void setFilePath(String fromUri, String path) {
        item(fromUri).filePath = path;
    }

    String getTempPath(String fromUri) {
        return getItem(fromUri).tempPath;
    }

    synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * setState takes the same lock again, which Java monitors allow, and notifies the listener
     * only after the progress is stored.
     */
    synchronized void updateProgress(String fromUri, int progress, CacheItem.State state) {
        item(fromUri).progress = progress;
        setState(fromUri, state);
    }
}
