/*
 * Runs each playlist-manager action against both manager classes, which the runner passes one at a
 * time to the constructor. The tests reach the managers' static methods by reflection through
 * call, and build action intents from the prefix that getActionPrefix returns. ServiceHost
 * delivers those intents, and every local broadcast whose action the @Before filter lists is
 * collected in received. assertBroadcast then checks the action name and, where given, the STATUS
 * extra against the status that readStatus persisted. The current playlist is static and so shared
 * between tests, which is why each test starts by clearing it.
 */
package com.fennedex.rayyanstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each action of both playlist managers, run as Android runs an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The "{0}" name puts the manager class into each test's name, so a failure shows which
     * manager it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                {Audioplayer_1600952800_0d18212dea_PlaylistManager.class},
                {Audioplayer_1600952803_7712a3a6e3_PlaylistManager.class}});
    }

    private final Class<?> manager;
    private final String prefix;
    private final String extra;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();

    /**
     * For the two values below, assume a prefix of "com.fennedex.rayyanstudio.Audioplayer_X.". It
     * yields the extra prefix "com.fennedex.rayyanstudio.PlaylistManager.extra.". A prefix with no
     * ".Audioplayer" would make indexOf return -1, and substring would then throw.
     */
    public PlaylistManagersTest(Class<?> manager) {
        this.manager = manager;
        this.prefix = (String) call("getActionPrefix");
        this.extra = prefix.substring(0, prefix.indexOf(".Audioplayer")) + ".PlaylistManager.extra.";
    }

    @Before
    public void listen() {
        // The (Object) cast makes args a one-element array holding null. Without it, args itself
        // would be null and call would fail on args.length.
        call("setCurrentPlaylist", (Object) null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches only if all its categories are in the filter, so adding DEFAULT lets
        // broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Invokes the first declared method whose name and parameter count match, with a null target,
     * so only static methods can be reached this way. Overloads that have the same parameter count
     * can't be told apart. setAccessible lets private methods be called too.
     */
    private Object call(String name, Object... args) {
        try {
            for (Method method : manager.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(null, args);
                }
            }
            // Reached when no method with this name takes this many arguments.
            throw new AssertionError(name);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Intent action(String name, String filename) {
        // The explicit component is what ServiceHost.deliver reads to pick the service class.
        // FILENAME is put even when it is null or empty, so the tests can check how those cases
        // are reported.
        return new Intent(prefix + "action." + name, null, app, manager).putExtra(extra + "FILENAME", filename);
    }

    /** Hands the intents to the manager and waits for the broadcast that ends the last one. */
    private Intent run(Intent... intents) {
        // Clearing first means the broadcast returned below can only come from these intents.
        received.clear();
        for (Intent intent : intents) {
            host.deliver(intent);
        }
        // The wait ends as soon as one broadcast arrives, so later broadcasts from the same run
        // may be missed. A test that expects two has to wait for both itself.
        host.await(() -> !received.isEmpty());
        return received.get(received.size() - 1);
    }

    /**
     * A null status checks only the action. Otherwise both the STATUS extra, compared by enum
     * name, and the status readStatus reads back must equal it.
     */
    private void assertBroadcast(Intent intent, String name, PlaylistStatus status) {
        assertEquals(prefix + "broadcast." + name, intent.getAction());
        if (status != null) {
            assertEquals(status.name(), intent.getStringExtra(extra + "STATUS"));
            assertEquals(status, call("readStatus", app));
        }
    }

    /**
     * Two tracks where the second description is null, so a save and load round trip can show that
     * the null survives.
     */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Mine");
        builder.title = "Title";
        builder.albumArt = "file:///art.png";
        return builder.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"first", null}, new String[] {"audio/mpeg", "audio/mpeg"}).build();
    }

    /**
     * A save leaves the status SAVED, and a later load turns it into FRESH. Clearing the current
     * playlist between the two proves that the loaded values come from the file.
     */
    @Test
    public void savedPlaylistLoadsBack() {
        call("setCurrentPlaylist", playlist());
        assertBroadcast(run(action("SAVE", "list")), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, call("readStatus", app));
        call("setCurrentPlaylist", (Object) null);

        Intent loaded = run((Intent) call("createLoadIntent", app, "list"));
        assertBroadcast(loaded, "PLAYLIST_LOADED", null);
        assertEquals("p1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, call("readStatus", app));
        Playlist current = (Playlist) call("getCurrentPlaylist");
        assertEquals("Mine", current.name);
        assertEquals("Title", current.title);
        assertEquals("file:///art.png", current.albumArt);
        assertArrayEquals(new String[] {"a.mp3", "b.mp3"}, current.files);
        assertArrayEquals(new String[] {"first", null}, current.descriptions);
    }

    /**
     * The stored status separates the ways a load can fail. A missing file reports NOT_FOUND. An
     * empty name sends ERROR. A file older than MAX_AGE_MILLISECS is reported as STALE. A file
     * that can't be parsed is reported as NOT_LOADED with ERROR_LOADING.
     */
    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        assertBroadcast(run((Intent) call("createLoadIntent", app, "missing")), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);
        assertBroadcast(run(action("LOAD", "")), "ERROR", PlaylistStatus.ERROR_LOADING);

        call("setCurrentPlaylist", playlist());
        run(action("SAVE", "old"));
        // With a 5 ms pause, the saved file is already older than the 1 ms maximum age given next.
        Thread.sleep(5);
        assertBroadcast(run(action("LOAD", "old").putExtra(extra + "MAX_AGE_MILLISECS", 1L)), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

        try (FileOutputStream out = app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Three arbitrary bytes, which the load cannot read back as a playlist.
        assertBroadcast(run(action("LOAD", "broken")), "PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
    }

    /**
     * SAVE_AFTER_EXPANDING makes one intent send both EXPANDED and SAVED, in that order. run would
     * return after the first of them, so the test waits for the count of two directly.
     */
    @Test
    public void expandAddsTheResourceTracksAndSaves() {
        call("setCurrentPlaylist", playlist());
        Intent expand = action("EXPAND", "expanded")
                .putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        received.clear();
        host.deliver(expand);
        host.await(() -> received.size() == 2);
        assertBroadcast(received.get(0), "PLAYLIST_EXPANDED", null);
        assertEquals("p1", received.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        assertBroadcast(received.get(1), "PLAYLIST_SAVED", null);
        assertEquals(PlaylistStatus.SAVED, call("readStatus", app));

        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        String[] shipped = app.getResources().getStringArray(R.array.track_files);
        // The resource tracks must make up the end of the file list, after the playlist's own two
        // tracks.
        assertArrayEquals(shipped, Arrays.copyOfRange(expanded.files, expanded.files.length - shipped.length, expanded.files.length));
        assertEquals(expanded.files.length, expanded.titles.length);
        call("setCurrentPlaylist", (Object) null);
        // Loading the file back confirms that the expanded list, not the old one, was what got
        // saved.
        run(action("LOAD", "expanded"));
        assertArrayEquals(expanded.files, ((Playlist) call("getCurrentPlaylist")).files);
    }

    @Test
    public void expandAndSaveNeedACurrentPlaylistAndAName() {
        // With no current playlist, EXPAND and SAVE both end in ERROR. An empty name still fails
        // SAVE after a playlist is set.
        assertBroadcast(run(action("EXPAND", null)), "ERROR", PlaylistStatus.ERROR_EXPANDING);
        assertBroadcast(run(action("SAVE", "list")), "ERROR", PlaylistStatus.ERROR_SAVING);
        call("setCurrentPlaylist", playlist());
        assertBroadcast(run(action("SAVE", "")), "ERROR", PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        call("setCurrentPlaylist", playlist());
        run(action("SAVE", "list"));
        // CANCEL is delivered just ahead of the load in the same run, and the load then reports
        // CANCELLED_LOADING. A later EXPAND is reported as cancelled too, and isExpanding is false
        // afterwards.
        assertBroadcast(run(action("CANCEL", null), (Intent) call("createLoadIntent", app, "list")), "ERROR", PlaylistStatus.CANCELLED_LOADING);
        assertBroadcast(run(action("EXPAND", null)), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        assertFalse((Boolean) call("isExpanding", app));
    }
}
