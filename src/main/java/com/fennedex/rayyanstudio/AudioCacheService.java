/*
 * Runs as a bound and started Android service that keeps a map of cached audio items, keyed by
 * source URI, for one named cache file at a time. Loading, saving, downloading and per-file
 * updates run in separate helper services, and four inner receivers turn their local broadcasts
 * back into state changes on the current map and into AudioCache broadcasts. A static registry
 * maps cache file names to in-memory maps, so a map stays reachable by name after the service
 * switches away from it or is destroyed. Each download call raises a foreground-notification
 * counter, and each finish lowers it; when it reaches zero, unsaved changes are saved and the
 * notification is removed. onCreate must run before anything broadcasts, because it sets
 * broadcastManager.
 */
package com.fennedex.rayyanstudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item calls to currentCache, which is null after
 * onDestroy, so those calls then return empty or false defaults.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Builds the two listeners and a first map before onCreate runs. That map gets the delete
     * listener here, but its status listener is attached only in onCreate.
     */
    public AudioCacheService() {
        this.lastChangeTime = 0;
        this.lastSaveTime = 0;
        this.queuedFileName = "";
        this.activeDownloads = 0;
        // Turns the map's deletion outcome into either a DELETED broadcast or an ERROR broadcast
        // whose message names the path that could not be removed.
        this.deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public final void onFileDeleted(String fromUri, String path, boolean deleted) {
                if (deleted) {
                    AudioCacheService.this.broadcastDeleted(fromUri, path);
                } else {
                    AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                }
            }
        };
        this.currentFileName = "";
        // onCreate replaces this map only when it is null or AudioCacheMap.EMPTY, so normally this
        // instance becomes the first current map.
        this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
        // Every item state change stamps lastChangeTime, and that timestamp is what
        // hasUnsavedChanges compares against lastSaveTime. It then broadcasts STATUS_CHANGE and
        // passes the change on to statusListener when one is set.
        this.cacheStatusListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.State state) {
                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                AudioCacheService.this.broadcastStatusChange(fromUri, state);
                if (AudioCacheService.this.statusListener != null) {
                    AudioCacheService.this.statusListener.onStatusChanged(fromUri, state);
                }
            }
        };
    }

    /**
     * The same id names the channel created in onCreate and the channel of the builder, so the two
     * must stay equal.
     */
    protected static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * startForeground and the progress updates both use this id, so each progress notify replaces
     * the foreground notification instead of adding a second one.
     */
    protected static final int NOTIFICATION_ID = R.id.audio_download_notification;
    /**
     * Created lazily by registerCache as a ConcurrentHashMap. It is static, so entries outlive any
     * one service instance for as long as the process lives.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Counts download calls that have raised the foreground notification but have not yet called
     * onDownloadFinished. It is clamped at zero.
     */
    private int activeDownloads;
    LocalBroadcastManager broadcastManager;
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * Name of the cache file the loader is currently reading, or "" when none. loadFile uses it to
     * skip a second request for the same name.
     */
    private String loadingFileName;
    /**
     * Name of the cache file whose save is in flight, or "". Saver replies are accepted only when
     * their file name matches it.
     */
    private String pendingSaveFile;
    /**
     * URIs this service has queued or seen start downloading. The set is null whenever it is
     * empty.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private AudioCacheApi.StatusListener cacheStatusListener;
    private AudioCacheApi.StatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache file the current map belongs to, or "" until setCurrentFile picks one. Download
     * intents carry it so that replies can be matched to the map.
     */
    private String currentFileName;
    /**
     * File to load once the save in flight ends. The saver receiver loads it and then clears it.
     */
    private String queuedFileName;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheMap currentCache;
    /**
     * Both timestamps are in milliseconds and start at 0, so nothing counts as unsaved until the
     * first item state change.
     */
    private long lastChangeTime;
    private long lastSaveTime;



    /**
     * Every AudioCacheMap created in this class receives this same constructor argument.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Keeps the part after the last separator. The backslash is used only when no '/' exists.
     * Example: "a/b\\c.mp3" gives "b\\c.mp3";
     * "x\\y.mp3" gives "y.mp3"; null gives "".
     */
    private static String fileNameOf(String name) {
        if (name == null) return "";
        int slash = name.lastIndexOf('/');
        if (slash < 0) slash = name.lastIndexOf('\\');
        // A trailing separator leaves nothing after it, so "a/" gives "".
        return (slash < 0) ? name : name.substring(slash + 1);
    }

    /**
     * Returns null for a null or empty name, and also before any map has been registered.
     */
    public static AudioCacheMap getCache(String filePath) {
        if (filePath != null && filePath.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filePath);
        }
        return null;
    }

    /**
     * mergeCacheFile reads the same preferences file and key prefix.
     */
    private static void markNotFound(Context context, String filePath) {
        if (filePath != null && filePath.length() > 0) {
            // Writes the flag into the preferences file "AudioCacheService" under the key
            // "notfound_" plus the name, for example "notfound_mix.cache". Once the flag is set,
            // mergeCacheFile skips that name. No method in this class removes the flag.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filePath, true);
                    // apply writes the preference asynchronously, so the call returns before the
                    // value reaches disk.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Ignores a null or empty name. Passing a null cache removes the entry instead of storing
     * null, which ConcurrentHashMap would reject.
     */
    public static void registerCache(String filePath, AudioCacheMap cache) {
        if (filePath != null && filePath.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filePath, cache);
                } else {
                    cacheRegistry.remove(filePath);
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which the SAVE_CACHE action may set to a name
     * other than currentFileName.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Starts a save only when an item changed after the last confirmed save. lastSaveTime moves
     * only when the saver reports SAVED, so repeated calls before that reply are held back by the
     * pendingSaveFile check in startSaving.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * Registers the map under the name before starting the saver, which keeps it reachable by name
     * through getCache. A second save of the name already pending is dropped. A save of a
     * different name replaces pendingSaveFile, so the earlier save's reply no longer matches and
     * the saver receiver ignores it.
     */
    private void startSaving(String filePath, AudioCacheMap cache) {
        if (filePath != null && filePath.length() > 0 && cache != null && ! filePath.equals(pendingSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filePath, cache);
            intent.putExtra("com.fennedex.rayyanstudio.extra.FILENAME", filePath);
            pendingSaveFile = filePath;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private void switchCache(String filePath, boolean saveCurrent) {
        // With no registered map, a new map becomes current at once and the file is loaded
        // asynchronously. The loader's LOADED reply calls back in here. When merging is asked for,
        // the new map starts with the current map's entries.
        AudioCacheMap existing = getCache(filePath);
        if (existing == null) {
            AudioCacheMap previous = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            if (saveCurrent && previous != null) {
                currentCache.mergeFrom(previous);
            }
            registerCache(filePath, currentCache);
            loadFile(filePath);
        } else {
            existing.deleteListener = deleteListener;
            existing.statusListener = cacheStatusListener;
            // Skips merging a map into itself. That is the case when the loader's LOADED reply
            // arrives for a map the branch above registered and made current.
            if (saveCurrent && currentCache != null && existing != currentCache) {
                existing.mergeFrom(currentCache);
            }
            currentCache = existing;
        }
        // Set in both branches, even while the load is still running, because the loader receiver
        // acts on a plain LOADED reply only when its name equals currentFileName.
        currentFileName = filePath;
    }

    /**
     * Merges the current map's entries into a separately loaded map. That map becomes current and
     * is registered under currentFileName. The old file is deleted, flagged not-found and dropped
     * from the registry. Returns false and changes nothing when the name is empty, equals the
     * current file, or has no registered map.
     */
    private boolean mergeAndDeleteCache(String filePath) {
        if (filePath == null || filePath.length() <= 0 || filePath.equals(currentFileName)) {
            return false;
        }
        AudioCacheMap existing = getCache(filePath);
        if (existing == null) {
            return false;
        }
        if (existing != null) {
            existing.deleteListener = deleteListener;
            existing.statusListener = cacheStatusListener;
            if (existing != currentCache && currentCache != null) {
                existing.mergeFrom(currentCache);
            }
            currentCache = existing;
            registerCache(currentFileName, currentCache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory, which is
        // where the file is deleted from.
        File file = getFileStreamPath(filePath);
        String path = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean success) {
                    // the result of deleting the merged cache file is ignored
                }
            }).execute(path);
        }
        // Flags the name so a later mergeCacheFile call does not try to merge the same file again.
        markNotFound(this, filePath);
        if (filePath != null && filePath.length() > 0 && cacheRegistry != null) {
            cacheRegistry.remove(filePath);
        }
        return true;
    }

    /**
     * Starts the loader only for a new name. loadingFileName is cleared again by the loader
     * receiver on a matching CANCELLED, FILE_NOT_FOUND or ERROR reply, or on LOADED for the
     * current file. A merge load started by mergeCacheFile does not set loadingFileName.
     */
    final void loadFile(String filePath) {
        if (filePath != null && filePath.length() > 0 && !filePath.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.fennedex.rayyanstudio.extra.FILENAME", filePath);
            loadingFileName = filePath;
            startService(intent);
            // A file loaded directly no longer needs the deferred load that the saver receiver
            // would otherwise start after the save ends.
            if (filePath.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    final boolean isQueued(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        // ArraySet stores each URI once, so adding one that is already pending changes nothing.
        pendingDownloads.add(fromUri);
    }

    private void removePendingDownload(String fromUri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromUri);
            // Dropping the empty set back to null keeps isQueued false without keeping an empty
            // set allocated.
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Each call must be matched by one onDownloadFinished call. startForeground with the same id
     * only updates the notification that is already showing.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * With two downloads running, the count goes from 2 to 1 on the first finish and nothing else
     * happens. On the second finish it reaches 0: unsaved changes are saved, then the notification
     * is removed. Extra calls are clamped back to 0 instead of going negative.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Built once and reused. Text and progress set on it stay on it between builds, and download
     * sets the text back to "" before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    this.getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Used when a finished download belongs to a cache file other than the current one; the
     * updater service records the item in that named file. It copies every extra of the downloader
     * broadcast, then sets the three below over them. If any argument is empty, nothing is sent.
     */
    private void requestSetDownloaded(String filePath, String fromUri, String toPath, Intent source) {
        if (filePath == null || filePath.isEmpty() || fromUri == null || fromUri.isEmpty() || toPath == null || toPath.isEmpty()) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCacheUpdater.action.SET_DOWNLOADED");
        intent.setClass(this.getApplicationContext(), AudioCacheUpdater.class);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra("com.fennedex.rayyanstudio.extra.AUDIO_CACHE_FILENAME", filePath);
        intent.putExtra("com.fennedex.rayyanstudio.extra.KEY", fromUri);
        intent.putExtra("com.fennedex.rayyanstudio.extra.PATH", toPath);
        // The updater replies with SAVED, CANCELLED or ERROR, which AudioCacheUpdaterReceiver
        // handles.
        ContextCompat.startForegroundService(this, intent);
    }

    private void broadcastStatusChange(String fromUri, CacheItem.State state) {
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        // The state goes out as its enum constant name, so listeners compare strings rather than
        // enum values.
        intent.putExtra("com.fennedex.rayyanstudio.extra.STATUS", state.name());
        intent.putExtra("com.fennedex.rayyanstudio.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * LOADED is sent for a normal load of the current file and for a successful merge-and-delete.
     */
    final void broadcastLoaded(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fennedex.rayyanstudio.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but has no message and an empty FILE
     * extra. Listeners tell the two apart by their extras.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fennedex.rayyanstudio.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fennedex.rayyanstudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.fennedex.rayyanstudio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fennedex.rayyanstudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.fennedex.rayyanstudio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when download finds the item saved and its file present.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fennedex.rayyanstudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.fennedex.rayyanstudio.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fennedex.rayyanstudio.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filePath, String message) {
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.fennedex.rayyanstudio.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fennedex.rayyanstudio.extra.FILE", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, a change at 5000 and a save at 4000 give true. A SAVED reply at 6000 makes it
     * false until the next state change stamps a later time.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    @Override
    public final void mergeCacheFile(String filename) {
        // An empty name is ignored before the preferences are read.
        if (filename.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        // Files flagged not-found and the current file are never merged.
        if (notFound || filename.equals(currentFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.fennedex.rayyanstudio.extra.FILENAME", filename);
        // The MERGE_AND_DELETE flag is echoed back in the loader's reply. On LOADED it leads to
        // mergeAndDeleteCache, and on FILE_NOT_FOUND to markNotFound. loadingFileName is not
        // touched, so this can run alongside a normal load.
        intent.putExtra("com.fennedex.rayyanstudio.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Handles three cases. Choosing the current name again does nothing. If no file has been
     * chosen yet, the switch merges the entries gathered so far into the new file's map. Otherwise
     * the current map is registered and saved under its old name, and the switch starts from the
     * new file's own map. For example, moving from "a" to "b" saves "a" and then loads "b" into a
     * fresh map.
     */
    @Override
    public final void setCurrentFile(String filePath) {
        if (filePath.length() <= 0) {
            return;
        }
        if (currentCache != null) {
            if (filePath.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchCache(filePath, true);
                return;
            }
            registerCache(currentFileName, currentCache);
            saveCache(currentFileName);
        }
        // Reached when a file was already current, and also after onDestroy has cleared
        // currentCache. In both cases there is nothing to merge.
        switchCache(filePath, false);
    }

    @Override
    public final boolean downloadFile(String fromUri) {
        // Same as a download that is not forced, does not autoplay and has no completion intent.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the download was started, is already pending, or the file is already
     * cached. Returns false for a missing map, an empty URI or no network.
     */
    @Override
    public final boolean download(String fromUri, boolean force, boolean autoPlay, PendingIntent completionIntent) {
        // A URI that is already pending returns early, before the counter is raised, so repeat
        // requests do not stack up notification counts.
        if (isQueued(fromUri)) {
            return true;
        }
        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        // The counter rises before any check, so each early return below calls onDownloadFinished
        // to balance it. A started download keeps its count until the downloader reports
        // DOWNLOADED, CANCELLED or ERROR.
        showForegroundNotification(notification);
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            onDownloadFinished();
            return false;
        }
        // force skips this shortcut and downloads again. A saved item whose file is missing also
        // falls through to a new download.
        if (!force && currentCache.isSaved(fromUri)) {
            String path = currentCache.getFilePath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setState(fromUri, CacheItem.State.READY);
                broadcastAlreadyInCache(fromUri, path);
                onDownloadFinished();
                return true;
            }
        }
        // The item's state stays untouched when there is no network, because QUEUED is set only
        // after this check.
        if (!NetworkChecker.isAvailable()) {
            onDownloadFinished();
            return false;
        }
        currentCache.setState(fromUri, CacheItem.State.QUEUED);
        // mkdirs creates the cache directory and any missing parents; if they already exist it
        // returns false and nothing else happens.
        File cacheDir = new File(currentCache.getDirectory());
        cacheDir.mkdirs();
        String tempPath = currentCache.createFilePath(fromUri);
        currentCache.setFilePath(fromUri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.fennedex.rayyanstudio.extra.FROM_URI", fromUri);
        // Reads the path back from the map after storing it, so the downloader writes to whatever
        // path the map holds.
        intent.putExtra("com.fennedex.rayyanstudio.extra.TO_PATH", currentCache.getFilePath(fromUri));
        intent.putExtra("com.fennedex.rayyanstudio.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.fennedex.rayyanstudio.extra.AUTOPLAY", autoPlay);
        // Tags the download with the file that was current when it started. The receiver compares
        // this tag with currentFileName after any switch.
        intent.putExtra("com.fennedex.rayyanstudio.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.fennedex.rayyanstudio.extra.TIMESTAMP", System.currentTimeMillis());
        if (completionIntent != null) {
            intent.putExtra("com.fennedex.rayyanstudio.extra.AUTOPLAY_INTENT", completionIntent);
        }
        intent.putExtra("com.fennedex.rayyanstudio.extra.OVERWRITE", false);
        ArrayList<String> unacceptableList = new ArrayList<>();
        unacceptableList.add("text/html");
        intent.putStringArrayListExtra("com.fennedex.rayyanstudio.extra.UNACCEPTABLE_MIME_TYPES", unacceptableList);
        startService(intent);
        // Added only after the downloader has been started, so a request that returned false
        // earlier never stays pending.
        addPendingDownload(fromUri);
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The counter and the pending set change
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return;
        }
        CacheItem.State state = currentCache.getState(fromUri);
        if (state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.fennedex.rayyanstudio.FileDownloader.action.CANCEL");
        intent.setClass(this.getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.fennedex.rayyanstudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.fennedex.rayyanstudio.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.fennedex.rayyanstudio.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    /**
     * Returns false when there is no map, the URI is empty, the network is unavailable or the item
     * is not saved. It returns true when there is no path, when the file is already gone (the
     * flags are cleared at once without a broadcast), or when the file has been handed to the
     * asynchronous delete.
     */
    @Override
    public final boolean deleteCachedFile(String fromUri) {
        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!NetworkChecker.isAvailable() || !currentCache.isSaved(fromUri)) {
            return false;
        }
        String path = currentCache.getFilePath(fromUri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // The callback updates the map that the delete was made on, which stays registered
            // after a switch or onDestroy.
            AudioCacheMap cache = currentCache;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleteResult(boolean success) {
                    if (success) {
                        cache.setSaved(fromUri, false);
                        cache.setState(fromUri, CacheItem.State.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        } else {
            currentCache.setSaved(fromUri, false);
            currentCache.setState(fromUri, CacheItem.State.READY);
        }
        return true;
    }

    @Override
    public final void setItemEnabled(String fromUri, boolean enabled) {
        if (currentCache != null) {
            // Enabling or disabling an item sets its saved flag in the current map.
            currentCache.setSaved(fromUri, enabled);
        }
    }

    @Override
    public final void setItemState(String fromUri, CacheItem.State state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    @Override
    public final void setItemProgress(String fromUri, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void updateItemProgress(String fromUri, int progress, CacheItem.State state) {
        if (currentCache != null) {
            currentCache.updateProgress(fromUri, progress, state);
        }
    }

    @Override
    public final CacheItem getCacheItem(String fromUri) {
        // With no current map, CacheItem.empty() is returned instead of null.
        return (currentCache != null) ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String fromUri) {
        return currentCache != null && currentCache.hasItem(fromUri);
    }

    @Override
    public final boolean isSaved(String fromUri) {
        return currentCache != null && currentCache.isSaved(fromUri);
    }

    @Override
    public final String getFilePath(String fromUri) {
        return (currentCache != null) ? currentCache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getItemTempPath(String fromUri) {
        return (currentCache != null) ? currentCache.getTempPath(fromUri) : "";
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new AudioCacheBinder<>(this);
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind instead of onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must be set before any of them runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Set on each creation, ahead of any download or delete that calls
        // NetworkChecker.isAvailable.
        NetworkChecker.context = getApplicationContext();
        // A static path under the app's private files directory, so it is shared by every map in
        // the process.
        AudioCacheMap.directory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The low-importance channel has no sound,
        // lights, vibration or badge and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Attaches the status listener that the constructor left off, so state changes start
        // stamping lastChangeTime from here on.
        currentCache.statusListener = cacheStatusListener;
        // Each receiver is registered only while its field is null. onDestroy nulls the fields
        // again after unregistering them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennedex.rayyanstudio.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fennedex.rayyanstudio.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fennedex.rayyanstudio.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fennedex.rayyanstudio.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fennedex.rayyanstudio.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennedex.rayyanstudio.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fennedex.rayyanstudio.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fennedex.rayyanstudio.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new registration starts with no save pending, so no stale name can block the
                // next save.
                pendingSaveFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fennedex.rayyanstudio.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fennedex.rayyanstudio.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fennedex.rayyanstudio.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.fennedex.rayyanstudio.AudioCache.action.START")) {
            // starting the service is all that is needed
        } else if (action.equals("com.fennedex.rayyanstudio.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing name falls back to the current file. For example,
            // ONLY_IF_CHANGED=true with no change since the last SAVED reply starts no save.
            String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
            if ((filePath == null || filePath.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filePath = currentFileName;
            }
            if (!intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filePath);
            }
        } else if (action.equals("com.fennedex.rayyanstudio.AudioCache.action.LOAD_CACHE")) {
            // Like SAVE_CACHE, an empty name falls back to the current file. loadFile ignores the
            // request if that file is already loading.
            String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
            if ((filePath == null || filePath.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filePath = currentFileName;
            }
            loadFile(filePath);
        } else if (action.equals("com.fennedex.rayyanstudio.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.fennedex.rayyanstudio.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE extra is passed as force, so true downloads again even when the item
            // is cached.
            download(
                    intent.getStringExtra("com.fennedex.rayyanstudio.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.fennedex.rayyanstudio.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.fennedex.rayyanstudio.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.fennedex.rayyanstudio.extra.FROM_URI"));
        }
        // A killed service is not recreated unless new start intents are waiting, so this method
        // is not handed a null intent by a restart.
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Receivers are unregistered first, so no helper reply reaches the service while it tears
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Still starts the saver, and the map stays registered under its name. The SAVED reply
        // cannot arrive here once the receiver is gone.
        saveIfChanged();
        // Detaching the listeners stops the map that stays registered from calling back into this
        // destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Maps downloader broadcasts onto the current map. An event is applied when its
     * AUDIO_CACHE_FILENAME equals the current file, or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filePath != null && filePath.equals(currentFileName);
            if ("com.fennedex.rayyanstudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FROM_URI");
                // A download that started without passing through download is still added to the
                // pending set, which lets its end release the counter.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.TO_PATH");
                    currentCache.setState(fromUri, CacheItem.State.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.fennedex.rayyanstudio.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.fennedex.rayyanstudio.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            // For the current file, the map marks the item saved and DOWNLOADED, fires the
            // optional completion intent and broadcasts DOWNLOADED. If the file is not current,
            // the updater is also asked to record the item in the named file; when the current map
            // also holds the URI, both paths run.
            if ("com.fennedex.rayyanstudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.TO_PATH");
                        currentCache.setSaved(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.State.DOWNLOADED);
                        if (intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.fennedex.rayyanstudio.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // If the completion intent has been cancelled, the exception
                                    // is swallowed and the download still completes.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before removal, because removePendingDownload makes isQueued false.
                        // isCurrent alone also releases the count.
                        boolean hadPending = isCurrent || isQueued(fromUri);
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (hadPending) {
                            onDownloadFinished();
                        }
                    }
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.TO_PATH");
                        requestSetDownloaded(filePath, fromUri, toPath, intent);
                    }
                }
            }
            // Turns byte counts into notification progress on the shared builder. For example, a
            // TO_PATH ending in "/audio/x.mp3" shows "x.mp3" as the text.
            if ("com.fennedex.rayyanstudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.fennedex.rayyanstudio.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.fennedex.rayyanstudio.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.TO_PATH");
                    String fileName = (toPath != null) ? AudioCacheService.fileNameOf(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(NOTIFICATION_ID, notification);
                }
            }
            // The state becomes CANCELLED, and the count is released only for the current file or
            // a pending URI.
            if ("com.fennedex.rayyanstudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.State.CANCELLED);
                    if (isCurrent || isQueued(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
            // The state becomes ERROR. A non-empty message is forwarded with the URI as FILE;
            // otherwise the generic ERROR goes out with an empty FILE.
            if ("com.fennedex.rayyanstudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.hasItem(fromUri))) {
                    currentCache.setState(fromUri, CacheItem.State.ERROR);
                    String errorMessage = intent.getStringExtra("com.fennedex.rayyanstudio.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fennedex.rayyanstudio.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.fennedex.rayyanstudio.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.fennedex.rayyanstudio.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCurrent || isQueued(fromUri)) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies to requestSetDownloaded, keyed by the URI in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennedex.rayyanstudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennedex.rayyanstudio.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.fennedex.rayyanstudio.extra.PATH");
                if (intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.AUTOPLAY", false)) {
                    PendingIntent pendingIntent = intent.getParcelableExtra("com.fennedex.rayyanstudio.extra.AUTOPLAY_INTENT");
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // DOWNLOADED is broadcast in both branches; only a URI that is still pending also
                // releases its foreground count.
                if (isQueued(fromUri)) {
                    removePendingDownload(fromUri);
                    broadcastDownloaded(fromUri, path);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(fromUri, path);
                }
                return;
            }
            // CANCELLED and ERROR send no broadcast of their own; they only release the count of a
            // URI that is still pending.
            if ("com.fennedex.rayyanstudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennedex.rayyanstudio.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isQueued(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            } else if ("com.fennedex.rayyanstudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fennedex.rayyanstudio.extra.KEY");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (isQueued(fromUri)) {
                    removePendingDownload(fromUri);
                    onDownloadFinished();
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Merge requests are recognized by their MERGE_AND_DELETE extra
     * rather than by loadingFileName, because mergeCacheFile never sets that name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
                if (filePath == null || filePath.length() <= 0) {
                    return;
                }
                if (intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.MERGE_AND_DELETE", false)) {
                    if (mergeAndDeleteCache(filePath)) {
                        // Stamping the change time makes the merged entries count as unsaved, so
                        // the next saveIfChanged writes them.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filePath);
                    }
                } else if (filePath.equals(currentFileName)) {
                    // Here getCache returns the registered map, so the switch re-attaches both
                    // listeners and keeps that map current.
                    switchCache(filePath, true);
                    if (filePath.equals(queuedFileName)) {
                        queuedFileName = "";
                    }
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filePath);
                    loadingFileName = "";
                }
            } else if ("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
                // Only a cancel for the file being loaded is reported and clears loadingFileName.
                if (filePath == null || !filePath.equals(loadingFileName)) {
                    return;
                }
                broadcastCancelled(filePath);
                loadingFileName = "";
            } else if ("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.MERGE_AND_DELETE", false);
                // A merge source that does not exist is flagged so mergeCacheFile skips it. A
                // missing file for a normal load is reported as a generic error instead.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filePath);
                } else if (filePath != null && filePath.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fennedex.rayyanstudio.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (mergeAndDelete) {
                    return;
                }
                if (filePath == null || !filePath.equals(loadingFileName)) {
                    return;
                }
                broadcastError();
                loadingFileName = "";
            }
        }
    }

    /**
     * Accepts only replies for pendingSaveFile. Each of the three outcomes clears it and then
     * starts any deferred load, so a deferred file loads only after the save in flight ends,
     * whatever its result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fennedex.rayyanstudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
                if (filePath != null && filePath.equals(pendingSaveFile)) {
                    // Stamped when the reply arrives, so hasUnsavedChanges turns false until the
                    // next state change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastManager.sendBroadcast(new Intent("com.fennedex.rayyanstudio.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.fennedex.rayyanstudio.extra.FILENAME", filePath));
                    pendingSaveFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.fennedex.rayyanstudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
                if (filePath != null && filePath.equals(pendingSaveFile)) {
                    broadcastCancelled(filePath);
                    pendingSaveFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.fennedex.rayyanstudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filePath = intent.getStringExtra("com.fennedex.rayyanstudio.extra.FILENAME");
                if (filePath != null && filePath.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }


}
