/*
 * Persists a registered cache map. Each request names a file; the map registered under that name
 * is taken from AudioCacheService and written over the file in private storage, and a local
 * broadcast reports the result. Requests run one at a time on the IntentService worker, and the
 * service runs in the foreground.
 */
package com.fennedex.rayyanstudio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, in the
 * foreground, and reports SAVED, CANCELLED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Shared with AudioCacheUpdater, so both services use the same notification slot.
     */
    static final int NOTIFICATION_ID = 1;
    private static final String FILENAME = "com.fennedex.rayyanstudio.extra.FILENAME";
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they run in the foreground.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start comes from startForegroundService, which has to be answered.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(FILENAME);
        String result = "SAVED";
        // Mode 0 is private mode, which replaces the file's previous contents.
        try (OutputStream out = openFileOutput(filename, 0)) {
            AudioCacheService.getCache(filename).write(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        // As in the loader, destruction overrides SAVED and ERROR, even if the file has already
        // been written.
        if (destroyed) {
            result = "CANCELLED";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.fennedex.rayyanstudio.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME, filename));
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
