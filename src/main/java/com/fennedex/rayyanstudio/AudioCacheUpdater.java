/*
 * Records one finished download in a cache file that may not be loaded. It takes the map
 * registered under the file name if there is one, otherwise reads the file, otherwise starts an
 * empty map. It then marks the key's record as saved and downloaded at the given path and writes
 * the whole map back to the file. The reply is a local broadcast that carries every extra of the
 * request, and the service runs in the foreground with the saver's notification.
 */
package com.fennedex.rayyanstudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs SET_DOWNLOADED in the foreground for a download made for a cache file other than the
 * current one: KEY is saved and DOWNLOADED at PATH in the map of AUDIO_CACHE_FILENAME, which is
 * then written. Reports SAVED, CANCELLED or ERROR with the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.fennedex.rayyanstudio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fennedex.rayyanstudio.extra.KEY");
        String result = "SAVED";
        // The registered map, else the one in the file, else a new one.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.fennedex.rayyanstudio.extra.PATH"));
            map.setSaved(key, true);
            // State is set last, so a status listener on a registered map already sees the new
            // path and saved flag when it is called.
            map.setState(key, CacheItem.State.DOWNLOADED);
            // The map is written even when it is the registered one, so the change reaches disk
            // without a separate save.
            try (OutputStream out = openFileOutput(filename, 0)) {
                map.write(out);
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        if (destroyed) {
            result = "CANCELLED";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennedex.rayyanstudio.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
