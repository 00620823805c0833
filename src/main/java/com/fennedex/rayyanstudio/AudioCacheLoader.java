/*
 * Runs queued load requests one at a time on a worker thread. It opens the named private file,
 * parses it as an AudioCacheMap and hands the map to AudioCacheService.registerCache. The outcome
 * goes out as a local broadcast whose action ends in the result name. MERGE_AND_DELETE is not read
 * here; it is copied from the request to the reply, so the receiver decides what to do with the
 * loaded map.
 */
package com.fennedex.rayyanstudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map saved as FILENAME in the app's private files, registers it with
 * AudioCacheService under that name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String FILENAME = "com.fennedex.rayyanstudio.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.fennedex.rayyanstudio.extra.MERGE_AND_DELETE";
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        String result = "LOADED";
        try (InputStream in = openFileInput(filename)) {
            AudioCacheMap map = AudioCacheMap.read(in);
            // A map read while the service was being destroyed is dropped.
            if (!destroyed) {
                AudioCacheService.registerCache(filename, map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // Destruction overrides every other result, including FILE_NOT_FOUND and ERROR.
        if (destroyed) {
            result = "CANCELLED";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME, filename)
                .putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false)));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
