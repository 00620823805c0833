/*
 * Loads, expands and saves one shared playlist in the background, reporting each step as a status
 * kept in private SharedPreferences and each outcome as a local broadcast. A caller sends a LOAD
 * intent (built by createLoadIntent), then EXPAND or SAVE intents; onHandleIntent runs them one at
 * a time on a worker thread. All three work on the static currentPlaylist, which only a successful
 * load or expand replaces. A CANCEL intent is caught in onStartCommand on the main thread, so it
 * can flag the running store or builder before the queued work reaches it. Other code polls
 * readStatus and its helpers instead of binding to the service.
 */
package com.fennedex.rayyanstudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1600952803_7712a3a6e3_PlaylistManager extends IntentService
{
  /**
   * Volatile because loadPlaylist and savePlaylist assign it on the worker thread while
   * onStartCommand and onDestroy read it on the main thread.
   */
  private volatile Playlist.PlaylistStore playlistStore;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  private LocalBroadcastManager broadcaster;
  /**
   * Mirrors the persisted STATUS value; broadcasts read this field, not the preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Nothing in this class sets it back to false, so after a CANCEL every later LOAD handled by the
   * same instance ends as CANCELLED_LOADING.
   */
  private volatile boolean cancelled;
  /**
   * Static so the playlist outlives a single service instance, which stops once its queue is
   * empty.
   */
  private static Playlist currentPlaylist;
  
  public Audioplayer_1600952803_7712a3a6e3_PlaylistManager()
  {
    super("Audioplayer_1600952803_7712a3a6e3_PlaylistManager");
  }
  
  /**
   * Sends a max age of 0, which turns off the staleness check in loadPlaylist; without this extra
   * the 24 hour default would apply.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.action.LOAD", null, context, Audioplayer_1600952803_7712a3a6e3_PlaylistManager.class);
    intent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Reads the persisted value so callers get the last state even after the service has stopped; a
   * missing key gives UNKNOWN, and a stored string that names no constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving, so while a playlist expands both
    // checks return true.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Prefix shared by every action and broadcast name used in this class.
   */
  public static String getActionPrefix()
  {
    return "com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * commit() writes synchronously, so once this returns readStatus on any thread sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatus("STATUS", status);
  }
  
  private void putStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Handled here rather than in onHandleIntent because intents run in sequence there, and a
    // CANCEL queued behind a long load would only be seen after the load had finished.
    if ((intent != null) && ("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (playlistStore != null) {
        playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
      }
      if (playlistBuilder != null) {
        playlistBuilder.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.fennedex.exampledev.PlaylistManager.extra.FILENAME");
        // The 24 hour default applies only when the extra is absent.
        long maxValidAgeMillis = intent.getLongExtra("com.fennedex.exampledev.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
        if ((fileName == null) || ("".equals(fileName)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        }
        Playlist playlist = loadPlaylist(fileName, maxValidAgeMillis);
        // Checked after the load returns, because loadPlaylist sets no status for a cancelled
        // store and returns null, which would otherwise be reported as not loaded.
        if ((cancelled) || ((playlistStore != null) && (playlistStore.isCancelled())) || ((playlistBuilder != null) && (playlistBuilder.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory("android.intent.category.DEFAULT");
            // currentPlaylist changes only on success; the status stays FRESH as set by
            // loadPlaylist.
            currentPlaylist = playlist;
            loadedIntent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.FILENAME", fileName);
            loadedIntent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(loadedIntent);
          }
        }
        else
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.STATUS", status.name());
          notLoadedIntent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.FILENAME", fileName);
          broadcaster.sendBroadcast(notLoadedIntent);
        }
        return;
      }
      if ("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Works on a snapshot of currentPlaylist; if no load or expand has succeeded yet, this
        // goes to the error branch, which has no id to report.
        Playlist plist = currentPlaylist;
        if (plist != null)
        {
          String plistId = plist.id;
          // Each resource id defaults to 0, and getStringArray(0) throws
          // Resources.NotFoundException, so a sender must supply all four.
          int filesResId = intent.getIntExtra("com.fennedex.exampledev.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.fennedex.exampledev.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.fennedex.exampledev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.fennedex.exampledev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.fennedex.exampledev.PlaylistManager.extra.FILENAME");
          boolean saveAfter = false;
          // Only an empty name forces saveAfter off; with a null name the flag is read as sent,
          // and savePlaylist then rejects the null name with ERROR_SAVING.
          if (!"".equals(fileName)) {
            saveAfter = intent.getBooleanExtra("com.fennedex.exampledev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          
          Playlist expandedPlaylist = null;
          if (cancelled)
          {
            // no expanded playlist; the error branch below is skipped
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plist.id);
          }
          else if (plist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Kept in a field so onStartCommand and onDestroy can cancel it while addTracks
              // runs.
              playlistBuilder = new Playlist.PlaylistBuilder(plist.id, plist.name);
              if (playlistBuilder != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The builder starts from the current playlist's track arrays before the four
                // resource arrays are added.
                playlistBuilder.files = plist.files;
                playlistBuilder.titles = plist.titles;
                playlistBuilder.descriptions = plist.descriptions;
                playlistBuilder.trackTypes = plist.trackTypes;
                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after the build, so a cancel during expansion discards expandedPlaylist.
          if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // The old playlist is unregistered from AudioService before the expanded one becomes
            // current.
            AudioService.unregisterPlaylist(plist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              broadcaster.sendBroadcast(expandedIntent);
            }
            // Runs within the same intent, so the status moves EXPANDED, SAVING, then SAVED or
            // ERROR_SAVING, and PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
            if (saveAfter) {
              savePlaylist(expandedPlaylist, fileName);
            }
          }
          else if (!cancelled)
          {
            // Reached when getResources() returned null or the build gave no playlist; a cancel
            // that was already broadcast above is not reported again.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, plistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
        return;
      }
      if ("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String fileName = intent.getStringExtra("com.fennedex.exampledev.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds when this intent runs; if it is null, savePlaylist
        // reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        
        savePlaylist(playlist, fileName);
        return;
      }
      // cancellation is handled in onStartCommand
      if ("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.action.CANCEL".equals(action)) {}
    }
  }
  
  /**
   * Returns null on a stale, missing or unreadable file, or when the store ends cancelled or
   * corrupted. Every path except a cancelled load sets a status.
   */
  private Playlist loadPlaylist(String fileName, long maxValidAgeMillis)
  {
    Playlist playlist = null;
    
    playlistStore = new Playlist.PlaylistStore();
    if (playlistStore != null) {
      try
      {
        // Taken before load() runs, so the time spent reading the file does not count toward the
        // age.
        long now = System.currentTimeMillis();
        
        playlistStore.load(this, fileName);
        if ((!playlistStore.isCancelled()) && (!playlistStore.isCorrupted()))
        {
          // With a max age of 86,400,000 ms and a timestamp 90,000,000 ms in the past, age exceeds
          // the limit and the result is STALE; a timestamp in the future gives a negative age,
          // which is also STALE; a max age of 0 or less skips the check.
          long age = now - playlistStore.timestamp;
          if ((maxValidAgeMillis > 0L) && ((age < 0L) || (age > maxValidAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = playlistStore.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Only a fresh playlist is registered with AudioService; stale or corrupted ones never
          // are.
          AudioService.registerPlaylist(playlist);
        }
        else if (playlistStore.isCorrupted())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // Must stay before the IOException catch, since it is a subclass; a missing file is
        // reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    // Rejected before SAVING is set, so the error broadcast carries ERROR_SAVING.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces any store left from a load; onDestroy does not cancel it while the status is
    // SAVING.
    playlistStore = new Playlist.PlaylistStore(playlist);
    if (playlistStore != null) {
      try
      {
        playlistStore.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
        return;
      }
    }
  }
  
  private void broadcastPlaylistSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.FILENAME", fileName);
    broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Carries the current status so receivers can tell which step failed; file name and playlist id
   * are added only when present.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.fennedex.exampledev.Audioplayer_1600952803_7712a3a6e3.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      intent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.fennedex.exampledev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }
  
  @Override
  public void onDestroy()
  {
    // A store that is saving is left to finish; any other running or pending store is marked
    // cancelled before the service goes away.
    if ((status != PlaylistStatus.SAVING) && (playlistStore != null) && ((playlistStore.isRunning()) || (playlistStore.isPending()))) {
      playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
    }
    if ((playlistBuilder != null) && ((playlistBuilder.isRunning()) || (playlistBuilder.isPending()))) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }
}
