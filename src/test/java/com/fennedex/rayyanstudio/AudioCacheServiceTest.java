/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks both what it
 * does and what it broadcasts. Each test creates the service, takes the AudioCacheApi from its
 * binder, and drives it through api calls or command intents; host.await waits for a condition to
 * hold. Every local broadcast lands in received, which got searches by action suffix. The server
 * sends four bytes and then waits on the release latch, so a test that replaces release can hold a
 * download in DOWNLOADING before letting it finish.
 */
package com.fennedex.rayyanstudio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for command actions and extras; extras such as FILE, STATUS and FILENAME are read
     * with EXTRA in front.
     */
    private static final String ACTION = "com.fennedex.rayyanstudio.AudioCache.action.";
    private static final String EXTRA = "com.fennedex.rayyanstudio.extra.";
    /**
     * Used only as a key in cache maps; no test here downloads it.
     */
    private static final String U = "http://127.0.0.1:1/item.mp3";
    /**
     * Served as every response body; the handler splits it after the fourth byte.
     */
    private static final byte[] BODY = "ID3 some audio bytes".getBytes();
    private final ServiceHost host = new ServiceHost();
    /**
     * Broadcasts arrive on the main looper in the order sent; got returns the earliest match.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counted down once the server has sent the first four bytes of any response.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Count 0 by default, so the handler's await returns at once and whole bodies go out; volatile
     * because the server thread reads it after a test replaces it.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private Application app;
    private HttpServer server;
    private String url;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheApi api;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // FILE_NOT_FOUND uses a different prefix from the other broadcast actions, so it is given
        // as the filter's first action.
        IntentFilter filter = new IntentFilter("com.fennedex.rayyanstudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction("com.fennedex.rayyanstudio.AudioCache.broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts carrying CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Sends the first bytes, then holds the rest until release opens.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html are served as text/html, which the service is expected to
            // refuse; everything else as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is announced up front, so a client that stops after the first write
            // sees a short body.
            exchange.sendResponseHeaders(200, BODY.length);
            OutputStream out = exchange.getResponseBody();
            out.write(BODY, 0, 4);
            out.flush();
            sent.countDown();
            try {
                // Waits at most 10 seconds; after that the rest is written even if release never
                // opened.
                release.await(10, TimeUnit.SECONDS);
                out.write(BODY, 4, BODY.length - 4);
            } catch (InterruptedException e) {
                throw new IOException(e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        // Port 0 lets the system choose a free port; the trailing slash lets tests append a file
        // name.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder hands out the AudioCacheApi that the tests call directly.
        api = ((AudioCacheBinder<?>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private Intent got(String name) {
        for (Intent intent : received) {
            // Matches the last action segment, so "ERROR" matches the broadcast action ending in
            // .ERROR.
            if (intent.getAction().endsWith("." + name)) {
                return intent;
            }
        }
        return null;
    }

    private void start(Intent intent) {
        // Delivers the intent as a start command with flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Writes a map into the app's private files, where the service looks for cache files by name.
     */
    private static void write(String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    private static AudioCacheMap read(String filename) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(filename)) {
            return AudioCacheMap.read(in);
        }
    }

    @Test
    public void downloadStoresServedFileOnce() throws IOException {
        String uri = url + "a.mp3";
        assertTrue(api.downloadFile(uri));
        ShadowService shadow = shadowOf(controller.get());
        // A download runs with a foreground notification, which must be stopped again once it
        // finishes.
        assertNotNull(shadow.getLastForegroundNotification());
        host.await(() -> got("DOWNLOADED") != null);
        assertNotNull(got("DOWNLOADING"));
        File file = new File(api.getFilePath(uri));
        assertEquals(api.getCacheDirectory(), file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertTrue(api.isSaved(uri));
        assertEquals(CacheItem.State.DOWNLOADED, api.getCacheItem(uri).state);
        assertTrue(shadow.isForegroundStopped());
        // The same URI again is accepted but answered with ALREADY_IN_CACHE rather than a new
        // download.
        assertTrue(api.downloadFile(uri));
        host.await(() -> got("ALREADY_IN_CACHE") != null);
    }

    @Test
    public void downloadRefusesHtmlAndEmptyUri() {
        String uri = url + "page.html";
        api.downloadFile(uri);
        // Waits for the item state and the broadcast together, since the assertions below read
        // both.
        host.await(() -> api.getCacheItem(uri).state == CacheItem.State.ERROR && got("ERROR") != null);
        assertFalse(new File(api.getFilePath(uri)).exists());
        assertEquals(uri, got("ERROR").getStringExtra(EXTRA + "FILE"));
        assertNotNull(got("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // An empty URI is refused at once with false, and the foreground is left stopped.
        assertFalse(api.downloadFile(""));
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() {
        release = new CountDownLatch(1);
        String uri = url + "c.mp3";
        api.downloadFile(uri);
        // Both conditions matter: sent shows the body has begun, and DOWNLOADING shows the service
        // took the item, so the cancel hits a transfer in progress.
        host.await(() -> sent.getCount() == 0 && api.getCacheItem(uri).state == CacheItem.State.DOWNLOADING);
        api.cancelDownload(uri);
        // The held-back bytes are released only after host.runStarted, so the download cannot
        // complete before the cancel.
        host.runStarted();
        release.countDown();
        host.await(() -> api.getCacheItem(uri).state == CacheItem.State.CANCELLED);
        // A cancelled download leaves no file and sends no DOWNLOADED.
        assertFalse(new File(api.getFilePath(uri)).exists());
        assertNull(got("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesCachedFile() {
        String uri = url + "d.mp3";
        api.downloadFile(uri);
        host.await(() -> api.isSaved(uri));
        File file = new File(api.getFilePath(uri));
        assertTrue(file.exists());
        // Deletion is driven by a DELETE command intent carrying the URI in FROM_URI.
        start(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> got("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(api.isSaved(uri));
    }

    @Test
    public void saveWritesMapOnlyIfChanged() throws IOException {
        // Enabling the item and changing its state give the first ONLY_IF_CHANGED save something
        // to write.
        api.setItemEnabled(U, true);
        api.setItemState(U, CacheItem.State.DOWNLOADED);
        Intent save = new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        start(save);
        host.await(() -> got("SAVED") != null);
        assertEquals("save.cache", got("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(read("save.cache").isSaved(U));
        // The same save again with nothing changed in between; afterwards the application is
        // expected to record no started service.
        start(save);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadBringsItemsBackAndMissingFileFails() throws IOException {
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setSaved(U, true);
        map.setFilePath(U, "/x/item.mp3");
        write("load.cache", map);
        // An item set in the service before the load; after loading both it and the file's item
        // are saved, so loading adds to the items already held.
        api.setItemEnabled(url, true);
        api.setCurrentFile("load.cache");
        host.await(() -> got("LOADED") != null);
        assertTrue(api.isSaved(U));
        assertTrue(api.isSaved(url));
        assertEquals("/x/item.mp3", api.getFilePath(U));
        // A missing file given to LOAD_CACHE ends in ERROR, while mergeCacheFile below reports
        // FILE_NOT_FOUND.
        start(new Intent(ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.cache"));
        host.await(() -> got("ERROR") != null);
    }

    @Test
    public void mergeTakesOtherFileAndSkipsMissingOne() throws IOException {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setSaved(url, true);
        write("other.cache", other);
        api.setItemEnabled(U, true);
        api.mergeCacheFile("other.cache");
        // Merging consumes the other file, so the wait also requires it to be deleted.
        host.await(() -> got("LOADED") != null && !app.getFileStreamPath("other.cache").exists());
        assertTrue(api.isSaved(U));
        assertTrue(api.isSaved(url));
        api.mergeCacheFile("gone.cache");
        host.await(() -> got("FILE_NOT_FOUND") != null);
        // Merging the same missing file again is expected to start nothing.
        api.mergeCacheFile("gone.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForOtherFileIsRecordedThere() throws IOException {
        release = new CountDownLatch(1);
        String uri = url + "u.mp3";
        // The download begins while first.cache is current; switching files mid-download produces
        // SAVED while the body is still held.
        api.setCurrentFile("first.cache");
        api.downloadFile(uri);
        api.setCurrentFile("second.cache");
        host.await(() -> got("SAVED") != null);
        release.countDown();
        // Once released, the finished download is recorded in first.cache, not in the now-current
        // map, which holds no entry for it.
        host.await(() -> got("DOWNLOADED") != null);
        AudioCacheMap first = read("first.cache");
        assertTrue(first.isSaved(uri));
        assertEquals(CacheItem.State.DOWNLOADED, first.getState(uri));
        assertFalse(api.hasItem(uri));
    }

    @Test
    public void binderReadsAndSetsItems() {
        assertTrue(api.getCacheDirectory().startsWith(app.getFilesDir().getPath()));
        assertFalse(api.hasItem(U));
        // An unknown URI still yields an item in state READY, while hasItem stays false.
        assertEquals(CacheItem.State.READY, api.getCacheItem(U).state);
        api.setItemEnabled(U, true);
        assertTrue(api.hasItem(U));
        // Enabling an item marks it saved as well.
        assertTrue(api.isSaved(U));
        api.setItemState(U, CacheItem.State.QUEUED);
        api.setItemProgress(U, 40);
        assertEquals(40, api.getCacheItem(U).progress);
        api.updateItemProgress(U, 70, CacheItem.State.DOWNLOADING);
        assertEquals(70, api.getCacheItem(U).progress);
        assertEquals(CacheItem.State.DOWNLOADING, api.getCacheItem(U).state);
        // Local broadcasts are delivered on the main looper, so it is idled before received is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            statuses.add(intent.getStringExtra(EXTRA + "FILE") + " " + intent.getStringExtra(EXTRA + "STATUS"));
        }
        // Only the two state changes, QUEUED and DOWNLOADING, broadcast a status; the enable and
        // the bare progress update send none.
        assertEquals(List.of(U + " QUEUED", U + " DOWNLOADING"), statuses);
        String uri = url + "t.mp3";
        api.downloadFile(uri);
        // While downloading, the temp path is the final path, named after the URI's last segment
        // t.mp3.
        assertEquals(api.getFilePath(uri), api.getItemTempPath(uri));
        assertTrue(api.getItemTempPath(uri).endsWith("t.mp3"));
    }
}
