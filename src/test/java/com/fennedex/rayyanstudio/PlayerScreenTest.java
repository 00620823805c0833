/*
 * Drives the player activity through Robolectric and checks its grid, info dialog, album art and
 * column count. start builds and sets up an activity, records it so it is destroyed after the
 * test, and waits until the grid holds the expected number of cells. The static current playlist
 * is cleared before each test, so every first start goes through the playlist manager again.
 * Tracks come from the app's track_titles and track_files resources, or from a playlist file saved
 * before start.
 */
package com.fennedex.rayyanstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The player screen as Android runs it, with its playlist manager run on the intents it sends. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * The shipped titles, in grid order, that a first start must show.
     */
    private final String[] shippedTitles = app.getResources().getStringArray(R.array.track_titles);
    /**
     * The path the first cell's tags are read from; the shadow retriever's metadata and exceptions
     * are keyed on it.
     */
    private final String firstFile = app.getResources().getStringArray(R.array.track_files)[0];
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private RecyclerView grid;

    @Before
    public void noPlaylistYet() {
        // The current playlist is static and outlives a test, so it is cleared first; otherwise a
        // start would show the previous test's tracks.
        Audioplayer_1600952803_7712a3a6e3_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void closeScreens() {
        screens.forEach(ActivityController::destroy);
    }

    private Audioplayer_1600952803_7712a3a6e3 start(int tracks) {
        ActivityController<Audioplayer_1600952803_7712a3a6e3> controller = Robolectric.buildActivity(Audioplayer_1600952803_7712a3a6e3.class).setup();
        screens.add(controller);
        Audioplayer_1600952803_7712a3a6e3 screen = controller.get();
        grid = screen.findViewById(R.id.tracks);
        // Cells appear only after the playlist work completes, hence the wait instead of an
        // immediate count.
        host.await(() -> grid.getChildCount() == tracks);
        return screen;
    }

    private String titleOf(int cell) {
        return ((TextView) grid.getChildAt(cell).findViewById(R.id.track_title)).getText().toString();
    }

    private Bitmap artOf(int cell) {
        return ((BitmapDrawable) ((ImageView) grid.getChildAt(cell).findViewById(R.id.track_art)).getDrawable()).getBitmap();
    }

    private String tapForInfo(Audioplayer_1600952803_7712a3a6e3 screen) {
        grid.getChildAt(0).performClick();
        // The dialog exists only after the tags are read; infoDialogRequested marks that point.
        host.await(() -> screen.infoDialogRequested);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(shippedTitles[0], shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void firstStartExpandsTheShippedTracksAndTheNextStartLoadsThem() {
        start(shippedTitles.length);
        for (int i = 0; i < shippedTitles.length; i++) {
            assertEquals(shippedTitles[i], titleOf(i));
        }
        // The first start expands the shipped tracks and then saves them; waiting for SAVED
        // ensures the next start finds the file.
        host.await(() -> Audioplayer_1600952803_7712a3a6e3_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        // With memory cleared, the second start must load the saved file, which the manager
        // reports as FRESH.
        Audioplayer_1600952803_7712a3a6e3_PlaylistManager.setCurrentPlaylist(null);
        start(shippedTitles.length);
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1600952803_7712a3a6e3_PlaylistManager.readStatus(app));
        assertEquals(shippedTitles[2], titleOf(2));
    }

    @Test
    public void tappingATrackShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata(firstFile, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rayyan");
        ShadowMediaMetadataRetriever.addMetadata(firstFile, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(firstFile, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
        Audioplayer_1600952803_7712a3a6e3 screen = start(shippedTitles.length);
        // The message lists artist, album, genre and an empty comment, each on its own line, then
        // the file path.
        assertEquals("Artist: Rayyan\nAlbum: Dawn\nGenre: Ambient\nComment: \nFile: " + firstFile, tapForInfo(screen));
    }

    @Test
    public void trackInfoFallsBackOfflineAndFailsOnAnUnreadableFile() {
        Audioplayer_1600952803_7712a3a6e3 screen = start(shippedTitles.length);
        // With no tags registered the fields are empty but the dialog still opens.
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \nFile: " + firstFile, tapForInfo(screen));

        // A data source that throws makes the tap show the unable_to_get_track_info toast instead
        // of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(firstFile), new IllegalArgumentException());
        grid.getChildAt(0).performClick();
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // With no active network the same tap shows the empty dialog again although the exception
        // is still registered, so no tag read takes place offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("Artist: \nAlbum: \nGenre: \nComment: \nFile: " + firstFile, tapForInfo(screen));
    }

    private Audioplayer_1600952803_7712a3a6e3 startWithArt(String albumArt) throws Exception {
        // Saves a two-track playlist to the screen's playlist file before start, so the screen
        // loads it instead of the shipped tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p", "Art");
        builder.albumArt = albumArt;
        new Playlist.PlaylistStore(builder.addTracks(new String[] {"a", "b"}, new String[] {"A", "B"}, new String[] {"", ""}, new String[] {"", ""}).build())
                .save(app, Audioplayer_1600952803_7712a3a6e3.PLAYLIST_FILE);
        return start(2);
    }

    @Test
    public void albumArtFromThePlaylistShowsInEachCell() throws Exception {
        File image = new File(app.getFilesDir(), "art.png");
        // A real 4 by 4 PNG, so decoding it succeeds.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        Audioplayer_1600952803_7712a3a6e3 screen = startWithArt(image.toURI().toString());
        host.await(() -> artOf(0) != null && artOf(1) != null);
        // The screen keeps the URL it loaded art from.
        assertEquals(image.toURI().toString(), screen.albumArtUrl);
    }

    @Test
    public void aMissingAlbumArtLeavesThePlaceholder() throws Exception {
        String missing = new File(app.getFilesDir(), "none.png").toURI().toString();
        Audioplayer_1600952803_7712a3a6e3 screen = startWithArt(missing);
        // The loader answers in order: once a later request is answered, the screen's are too.
        List<Integer> statuses = new ArrayList<>();
        // A request made by the test itself, sent after the screen's.
        AlbumArtLoader.load(missing, new AlbumArtLoader.Callback() {
            @Override
            public void onAlbumArtLoaded(AlbumArt albumArt) {
            }

            @Override
            public void onAlbumArtStatus(String albumArtUrl, int requestId) {
                statuses.add(requestId);
            }
        });
        host.await(() -> !statuses.isEmpty());
        // A failed load leaves albumArtUrl null and the cells without a bitmap.
        assertNull(screen.albumArtUrl);
        assertNull(artOf(0));
    }

    @Test
    public void gridColumnsFollowTheWidth() {
        start(shippedTitles.length);
        // At the default qualifiers the grid has two columns.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // At 800dp wide the span count must become 4; a second activity is started so the new
        // qualifiers take effect.
        RuntimeEnvironment.setQualifiers("w800dp-h400dp-xhdpi");
        start(shippedTitles.length);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        host.await(() -> layout.getSpanCount() == 4);
        // Detaching and reattaching the grid must keep the four columns.
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(4, layout.getSpanCount());
    }
}
