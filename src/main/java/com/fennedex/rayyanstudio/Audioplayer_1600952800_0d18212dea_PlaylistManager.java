/*
 * An Android IntentService that loads a playlist from a file, rebuilds the current playlist from
 * string-array resources, and saves it, handling one request at a time on its worker thread.
 * Results go out as local broadcasts. Each step's status is also written to private shared
 * preferences, so other components can poll it through the static status readers. The loaded or
 * rebuilt playlist is kept in a static field that the expand and save actions read, so a load or
 * setCurrentPlaylist must come before them. A cancel request is handled on the main thread in
 * onStartCommand, which flags the running store or builder and stops the service.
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

/**
 * {@link IntentService} subclass for handling asynchronous task requests on a background service thread.
 * <p/>
 * Loads, expands and saves playlists.
 */
public class Audioplayer_1600952800_0d18212dea_PlaylistManager extends IntentService {
	// status tracking
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// interruptable operations
	private volatile Playlist.PlaylistStore loader;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	// flag for when the service is being stopped
	private volatile boolean cancelled;

	// handy variables
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers through
	 * setCurrentPlaylist and getCurrentPlaylist. It is not volatile, unlike the instance fields.
	 */
	private static Playlist currentPlaylist;

	// SERVICE ACTIONS //
	/* Playlist operations. */
	private static final String PREFS_NAME = "com.fennedex.rayyanstudio.Audioplayer_1600952800_0d18212dea.PlaylistManager";
	/**
	 * Every action and broadcast name starts with this prefix, and getActionPrefix exposes it to
	 * receivers.
	 */
	private static final String PREFIX = PREFS_NAME + ".";
	/**
	 * The single preferences key holding the last status name, written by setStatus and read by
	 * readStatus.
	 */
	private static final String PLAYLIST_STATUS_PREF = "STATUS";

	/**
	 * ACTION_CANCEL also reaches onHandleIntent after onStartCommand queues it, but does nothing
	 * there.
	 */
	private static final String ACTION_LOAD = PREFIX+"action.LOAD",
	                            ACTION_EXPAND = PREFIX+"action.EXPAND",
	                            ACTION_SAVE = PREFIX+"action.SAVE",
	                            ACTION_CANCEL = PREFIX+"action.CANCEL";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager, so only
	 * receivers in this app get it.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX+"broadcast.PLAYLIST_SAVED";
	/**
	 * Receivers read EXTRA_STATUS on this broadcast to tell which operation failed.
	 */
	private static final String BROADCAST_ERROR = PREFIX+"broadcast.ERROR";
	// intent data keys
	private static final String
			EXTRA_FILENAME = "com.fennedex.rayyanstudio.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "com.fennedex.rayyanstudio.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.fennedex.rayyanstudio.PlaylistManager.extra.STATUS",
			EXTRA_FILES_RES_ID = "com.fennedex.rayyanstudio.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.fennedex.rayyanstudio.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.fennedex.rayyanstudio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.fennedex.rayyanstudio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.fennedex.rayyanstudio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			EXTRA_MAX_AGE_MILLISECS = "com.fennedex.rayyanstudio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static String getActionPrefix() {
		return PREFIX;
	}

	/**
	 * The max age is set to 0, which turns off the age check. Without this extra, onHandleIntent
	 * would use the 24-hour ks_PlaylistAge default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600952800_0d18212dea_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @param filename of the playlist file
	 * @param maxAgeMillisecs reject playlist if age is higher than this param. Set to zero to not reject because of age.
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null on cancel, corruption, staleness, a missing file or an I/O error; the
		// status set on each path tells which. A cancelled load leaves the status as LOADING.
		Playlist playlist = null;
		// Storing the store in the field lets onStartCommand and onDestroy cancel it while load
		// runs.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			// Load playlist from file.
			try {
				long loadStartedTime = System.currentTimeMillis();
				loader.load(this, filename);
				// stop here if loading was cancelled or failed
				if (loader.isCancelled() || loader.isCorrupted()) {
					if (loader.isCorrupted()) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
					return playlist;
				}
				// check if playlist should be discarded because of age
				long playlistAge = loadStartedTime - loader.timestamp;
				// Example: maxAgeMillisecs = 86,400,000 (24h) and a timestamp 25 hours before
				// loadStartedTime gives an age of 90,000,000, so the result is STALE. A timestamp
				// later than the start time gives a negative age and is also treated as stale.
				if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}

				// extract playlist object
				playlist = loader.getPlaylist(this);

				setStatus( PlaylistStatus.FRESH );
				// The playlist is registered with AudioService before it is returned and
				// broadcast.
				AudioService.registerPlaylist(playlist);
			} catch (FileNotFoundException e) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Keeps the field and the persisted preference in step. commit writes synchronously, so a
	 * readStatus after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref(PLAYLIST_STATUS_PREF, status);
	}
	private void saveStatusPref(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored. Enum valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_STATUS_PREF)) {
				status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last write by any instance, not
	 * only a running one.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1600952800_0d18212dea_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1600952800_0d18212dea_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = Audioplayer_1600952800_0d18212dea_PlaylistManager.readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the specified playlist as currently loaded playlist.
	 * @param playlistToSet
	 */
	static void setCurrentPlaylist(Playlist playlistToSet) {
		Audioplayer_1600952800_0d18212dea_PlaylistManager.currentPlaylist = playlistToSet;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1600952800_0d18212dea_PlaylistManager() {
		// The name passed to IntentService names its worker thread.
		super("Audioplayer_1600952800_0d18212dea_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers use this manager, so broadcasting depends on onCreate having run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// notify open task that its service is being shut down
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistStore.State.CANCELLED; // don't cancel if saving
		}
		// The builder is cancelled whenever it is running or pending, even during a save.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued. That is why a cancel can reach a
		// task that is still busy in onHandleIntent.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so later queued loads and expands in this instance
				// report as cancelled.
				cancelled = true;
				// interrupt running tasks directly
				if (loader != null) {
					loader.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}

				// exit service
				stopSelf();
			}
		}
		// The super call queues every intent for onHandleIntent, including cancels.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A null playlist or a null or empty filename skips writing and ends in ERROR_SAVING with an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Replacing loader here lets onDestroy see the SAVING status and leave this store
			// running.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				// fall-through intended
				e.printStackTrace();
			}
		}
		// all error cases
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * @param filename use null if not relevant
	 * @param playlistId use null if not relevant
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status field is read at send time, so callers must call setStatus first.
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if (filename != null) {
			intent.putExtra( EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId);
		}
		// broadcast received intent
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PLAYLIST_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		// broadcast received intent
		broadcastManager.sendBroadcast( intent );
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true from this point.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ks_PlaylistAge);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked before success, so a cancel is reported as
				// CANCELLED_LOADING rather than NOT_LOADED.
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				// broadcast result for further handling
				if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// Setting the static playlist here gives later expand and save requests
						// their input.
						currentPlaylist = playlist;
						// broadcast playlist
						loadedIntent.putExtra( EXTRA_FILENAME, filename );
						loadedIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						// broadcast received intent
						broadcastManager.sendBroadcast( loadedIntent );
					}
				} else {
					// not loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The status explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
					notLoadedIntent.putExtra( EXTRA_STATUS, status.name() );
					notLoadedIntent.putExtra( EXTRA_FILENAME, filename );
					// broadcast received intent
					broadcastManager.sendBroadcast( notLoadedIntent );
				}

			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);

				// expecting arg: this.currentPlaylist
				final Playlist current = Audioplayer_1600952800_0d18212dea_PlaylistManager.currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = current.id;
				// expecting args: filesResId, titlesResId, descriptionsResId, trackTypesResId
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				// expecting args: saveAfterExpanding, filename (of playlist to be overwritten)
				final boolean saveAfterExpanding;
				final String overwriteFilename;
				// Only an empty string turns saving off here. A null filename passes this check,
				// then savePlaylist rejects it with ERROR_SAVING.
				if (!"".equals(overwriteFilename = intent.getStringExtra(EXTRA_FILENAME))) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				} else {
					saveAfterExpanding = false;
				}

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
				} else if (current != null) {
					Resources res;
					if ((res = this.getResources()) != null) {
						// The builder keeps the current playlist's id and name. Title, subtitle,
						// distributor and album art are copied below, and tracks come from the
						// resource arrays.
						this.expander = new Playlist.PlaylistBuilder(current.id, current.name);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// copy the current playlist's properties to the builder
							Playlist.PlaylistBuilder expanded = this.expander;
							expanded.title = current.title;
							expanded.subtitle = current.subtitle;
							expanded.distributor = current.distributor;
							expanded.albumArt = current.albumArt;

							// The four arrays are passed in the order files, titles, descriptions,
							// track types.
							expandedPlaylist = expanded.addTracks( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				// broadcast result for further handling

				if (this.expander != null && this.expander.isCancelled()) {
					// cancelled
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					// The old playlist is unregistered from AudioService once the rebuilt one
					// replaces it.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.unregisterPlaylist(current);
					// broadcast
					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// broadcast playlist
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
						// broadcast received intent
						broadcastManager.sendBroadcast( expandedIntent );
					}
					// save playlist
					if (saveAfterExpanding) {
						// Here the status runs EXPANDED, SAVING, then SAVED or ERROR_SAVING.
						this.savePlaylist(expandedPlaylist, overwriteFilename);
						return;
					}
				} else if (!cancelled) {
					// not expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// When the cancelled flag alone stopped the build, the early branch already
					// sent CANCELLED_EXPANDING. The !cancelled guard keeps a second error from
					// being sent.
					broadcastError(null, currentPlaylistId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);

				// args: this.currentPlaylist
				final Playlist current = Audioplayer_1600952800_0d18212dea_PlaylistManager.currentPlaylist;
				// args: overwriteFilename (of playlist to be overwritten)
				final String overwriteFilename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist, savePlaylist gets null and reports ERROR_SAVING.
				this.savePlaylist(current, overwriteFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the default max age when a load intent has no max-age
	 * extra.
	 */
	static final long ks_PlaylistAge = 24 * 60*60*1000;

}
