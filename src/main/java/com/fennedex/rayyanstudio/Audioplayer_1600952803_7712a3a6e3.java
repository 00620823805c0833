/*
 * Drives the screen from three kinds of asynchronous result, all applied on the main thread.
 * Playlist broadcasts fill items and start one album-art load per track. Art callbacks store
 * bitmaps in arts and refresh cells. A tap starts a tag read whose result fills the info fields
 * that onCreateDialog turns into dialog 2. trackInfoItem ties each tag result to the tap that
 * started it, and albumArtUrl decides which stored art is shown.
 */
package com.fennedex.rayyanstudio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player screen. It loads its playlist through its own playlist manager, or on a first start
 * has the manager build one from the tracks that ship with the app, and shows the tracks in a grid,
 * one cell a track with its title and album art. Tapping a track shows its tags: dialog 3 while
 * they are read, then dialog 2.
 */
public class Audioplayer_1600952803_7712a3a6e3 extends Activity {
    /**
     * The playlist file that is loaded at start and named again when the first playlist is built.
     */
    static final String PLAYLIST_FILE = "playlist";
    private static final String PREFIX = Audioplayer_1600952803_7712a3a6e3_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.fennedex.exampledev.PlaylistManager.extra.";

    /**
     * Set by the tag callbacks just before dialog 2 is built. onCreateDialog reads only infoTitle
     * and infoText, and buildInfoText makes infoText from the rest.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoFileName;
    private String infoText;
    /**
     * Set when dialog 2 is asked for with its fields filled; a new instance has no fields, and
     * builds no dialog 2.
     */
    boolean infoDialogRequested;
    /**
     * The address of the album art last loaded. Cells show art of this address only.
     */
    String albumArtUrl;
    /**
     * The track whose tags are being read; the result of an earlier read is dropped.
     */
    private AudioItem trackInfoItem;
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Keyed by AudioItem identity, because AudioItem does not override equals. showPlaylist makes
     * new items, so art stored for an earlier list is not found for the new cells.
     */
    final Map<AudioItem, AlbumArt> arts = new HashMap<>();
    private RecyclerView.Adapter<TrackHolder> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both take the else branch and show the
            // manager's current playlist.
            if ((PREFIX + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // No playlist file yet: a new playlist gets the tracks that ship with the app, and
                // is saved for the next start.
                Audioplayer_1600952803_7712a3a6e3_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_FILE, getString(R.string.app_name)).build());
                // The extras pass string-array resources by id, not their contents, and name
                // PLAYLIST_FILE again as the file.
                startService(new Intent(PREFIX + "action.EXPAND", null, context, Audioplayer_1600952803_7712a3a6e3_PlaylistManager.class)
                        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
                        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else {
                showPlaylist(Audioplayer_1600952803_7712a3a6e3_PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView art;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            art = view.findViewById(R.id.track_art);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        NetworkChecker.context = getApplicationContext();
        adapter = new RecyclerView.Adapter<TrackHolder>() {
            @Override
            public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TrackHolder holder = new TrackHolder(getLayoutInflater().inflate(R.layout.track, parent, false));
                // The position is read when the cell is tapped, not when it is bound, so the tap
                // follows the item after rows move.
                holder.itemView.setOnClickListener(view -> showTrackInfo(items.get(holder.getAdapterPosition())));
                return holder;
            }

            @Override
            public void onBindViewHolder(TrackHolder holder, int position) {
                AudioItem item = items.get(position);
                AlbumArt art = arts.get(item);
                holder.title.setText(item.title);
                // Art whose URL is not albumArtUrl is cleared, so a recycled cell does not keep an
                // older bitmap. A playlist has one art URL, so once it loads every cell shows the
                // same bitmap.
                holder.art.setImageBitmap((art != null && art.url.equals(albumArtUrl)) ? art.bitmap : null);
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        RecyclerView tracks = findViewById(R.id.tracks);
        tracks.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        tracks.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load starts, so no reply arrives unheard.
        startService(Audioplayer_1600952803_7712a3a6e3_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds items from the files and titles arrays, reading both at the same index, so titles
     * must be at least as long as files. Each track starts its own load of the playlist's art URL.
     * The loader's single worker and cache mean only the first load reads the network, and the
     * others answer STATUS_CACHED. A playlist without album art leaves every new cell without an
     * image.
     */
    private void showPlaylist(Playlist playlist) {
        items.clear();
        for (int i = 0; i < playlist.files.length; i++) {
            AudioItem item = new AudioItem(playlist.titles[i], playlist.files[i]);
            items.add(item);
            if (playlist.albumArt != null) {
                AlbumArtLoader.load(playlist.albumArt, new AlbumArtCallback(this, item));
            }
        }
        // The art loads post their callbacks to the main thread, which this method occupies, so
        // none of them can run before this refresh.
        adapter.notifyDataSetChanged();
    }

    /**
     * The tags of a remote track can't be read offline: OfflineTrackInfo then shows what the
     * playlist knows. Otherwise they are read off the main thread and reach TrackInfoCallback, or
     * TrackInfoFailure when the file can't be read.
     */
    private void showTrackInfo(AudioItem item) {
        // Recorded first, so a second tap makes the result of the first read stale.
        trackInfoItem = item;
        showDialog(3);
        // Only file names starting with http count as remote. Local files, and remote files while
        // the network is up, are read on a new thread.
        if (item.fileName.startsWith("http") && !NetworkChecker.isAvailable()) {
            new OfflineTrackInfo(this, item).run();
            return;
        }
        TrackInfoListener listener = new TrackInfoCallback(this, item);
        Runnable failure = new TrackInfoFailure(this);
        new Thread(() -> {
            Runnable result;
            try {
                // Only a RuntimeException leads to TrackInfoFailure. A null result still goes to
                // TrackInfoCallback, which shows empty tags.
                TrackInfo trackInfo = TrackInfo.read(item.fileName);
                result = () -> listener.onTrackInfo(trackInfo);
            } catch (RuntimeException e) {
                result = failure;
            }
            Runnable delivery = result;
            runOnUiThread(() -> {
                // An identity check on the main thread. If another track was tapped or the wait
                // was ended, the result is dropped and the newer request keeps its dialog.
                if (trackInfoItem == item) {
                    delivery.run();
                }
            });
        }).start();
    }

    /**
     * showDialog keeps each dialog it builds by id, and this method runs again only after
     * removeDialog drops it. That is why the info callbacks remove dialog 2 before showing it
     * again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        if (id == 2 && infoDialogRequested) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
        }
        return null;
    }

    /**
     * Shows loaded album art in its track's cell.
     */
    static void showAlbumArt(Audioplayer_1600952803_7712a3a6e3 screen, AudioItem item, AlbumArt albumArt) {
        // The art is stored even when the item is no longer listed, for example when a load
        // finishes after showPlaylist replaced items. Only a listed item refreshes a cell.
        screen.arts.put(item, albumArt);
        int position = screen.items.indexOf(item);
        if (position >= 0) {
            // The rebind happens on a later layout pass, after onAlbumArtStatus has set
            // albumArtUrl in the same posted runnable, so the new art shows.
            screen.adapter.notifyItemChanged(position);
        }
    }

    /**
     * Makes the text of dialog 2 from the info fields.
     */
    static void buildInfoText(Audioplayer_1600952803_7712a3a6e3 screen) {
        // Fills the track_info string with artist, album, genre, comment and file name, in that
        // order. The title goes to the dialog title instead.
        screen.infoText = screen.getString(R.string.track_info, screen.infoArtist, screen.infoAlbum, screen.infoGenre, screen.infoComment, screen.infoFileName);
    }

    /**
     * Drops an earlier dialog 2, so that it is built anew with the new info.
     */
    static void removeInfoDialog(Audioplayer_1600952803_7712a3a6e3 screen) {
        screen.removeDialog(2);
    }

    /**
     * Ends the wait for the track being read; a later result for it is dropped.
     */
    static void endTrackInfoWait(Audioplayer_1600952803_7712a3a6e3 screen) {
        screen.trackInfoItem = null;
    }

    /**
     * Album art callback bound to one AudioItem; loaded art goes to the outer object along with that
     * item.
     */
    static final class AlbumArtCallback implements AlbumArtLoader.Callback {
        final Audioplayer_1600952803_7712a3a6e3 outer;
        final AudioItem item;

        AlbumArtCallback(Audioplayer_1600952803_7712a3a6e3 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onAlbumArtLoaded(AlbumArt albumArt) {
            Audioplayer_1600952803_7712a3a6e3.showAlbumArt(outer, this.item, albumArt);
        }

        @Override
        public final void onAlbumArtStatus(String albumArtUrl, int status) {
            // Only loaded or cached art records the URL on the outer object; a failure leaves it
            // unchanged.
            if (status == AlbumArtLoader.STATUS_CACHED || status == AlbumArtLoader.STATUS_LOADED) {
                outer.albumArtUrl = albumArtUrl;
            }

        }
    }

    /**
     * Runs on the main thread, and only after showTrackInfo has found the result still current.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audioplayer_1600952803_7712a3a6e3 outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1600952803_7712a3a6e3 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before dialog 2 is shown.
            outer.removeDialog(3);
            // Removing dialog 2 makes showDialog call onCreateDialog again, so the dialog takes
            // the new infoText.
            Audioplayer_1600952803_7712a3a6e3.removeInfoDialog(outer);
            outer.infoTitle = this.item.title;
            if (trackInfo != null) {
                outer.infoArtist = trackInfo.artist;
                outer.infoAlbum = trackInfo.album;
                outer.infoGenre = trackInfo.genre;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoGenre = "";
            }

            outer.infoComment = "";
            outer.infoFileName = this.item.fileName;
            Audioplayer_1600952803_7712a3a6e3.buildInfoText(outer);
            // Set before showDialog, because onCreateDialog builds dialog 2 only when this flag is
            // true.
            outer.infoDialogRequested = true;
            // Nothing else runs on the main thread between these steps, so clearing the wait after
            // the fields are set gives the same result as OfflineTrackInfo's order.
            Audioplayer_1600952803_7712a3a6e3.endTrackInfoWait(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Fallback that fills the info dialog with only title and file name. Unlike the listener, it calls
     * endTrackInfoWait before setting the fields.
     */
    static final class OfflineTrackInfo implements Runnable {
        final Audioplayer_1600952803_7712a3a6e3 outer;
        final AudioItem item;

        OfflineTrackInfo(Audioplayer_1600952803_7712a3a6e3 outer,
                AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // Runs synchronously inside showTrackInfo right after showDialog(3), so dialog 3 is
            // created and then removed at once.
            outer.removeDialog(3);
            Audioplayer_1600952803_7712a3a6e3.removeInfoDialog(outer);
            Audioplayer_1600952803_7712a3a6e3.endTrackInfoWait(outer);
            outer.infoTitle = this.item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
            outer.infoComment = "";
            outer.infoFileName = this.item.fileName;
            Audioplayer_1600952803_7712a3a6e3.buildInfoText(outer);
            outer.infoDialogRequested = true;
            outer.showDialog(2);
        }
    }

    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1600952803_7712a3a6e3 outer;

        TrackInfoFailure(Audioplayer_1600952803_7712a3a6e3 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Shows no dialog 2. The info fields and any earlier dialog 2 are left as they were.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
