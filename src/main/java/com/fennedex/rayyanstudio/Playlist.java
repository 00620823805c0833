/*
 * Holds a playlist as fixed display fields plus four parallel track arrays, and moves it between
 * memory and a private file. PlaylistBuilder gathers the fields and appends tracks, then build
 * hands its values to the private constructor. PlaylistStore.load reads a file into a builder the
 * same way, and save writes a built playlist back out. The store and the builder share one State
 * enum, and another thread can set CANCELLED on either; their loops check it between tracks.
 */
package com.fennedex.rayyanstudio;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Arrays;

/**
 * A playlist: its id, name and display fields, and its tracks as four arrays with one entry a
 * track. PlaylistStore keeps one playlist in a file of the app's private files; PlaylistBuilder
 * makes one.
 */
public class Playlist {
    final String id;
    final String name;
    final String title;
    final String subtitle;
    final String distributor;
    final String albumArt;
    /**
     * Index i of files, titles, descriptions and trackTypes describes one track; addTracks grows
     * all four to the same length, and save reads every array at each index up to files.length.
     */
    final String[] files;
    final String[] titles;
    final String[] descriptions;
    final String[] trackTypes;

    /**
     * Takes the builder's arrays by reference; a later addTracks on that builder swaps in new
     * copies, so it doesn't change a playlist already built.
     */
    private Playlist(PlaylistBuilder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.title = builder.title;
        this.subtitle = builder.subtitle;
        this.distributor = builder.distributor;
        this.albumArt = builder.albumArt;
        this.files = builder.files;
        this.titles = builder.titles;
        this.descriptions = builder.descriptions;
        this.trackTypes = builder.trackTypes;
    }

    /**
     * Reads and writes one playlist with its save time. The file holds the time, the playlist's
     * fields and then its tracks. A cancel, set from another thread, stops a load or a save between
     * two tracks; a cancelled save leaves the file as it was.
     */
    static class PlaylistStore {
        /**
         * Also used by PlaylistBuilder; only load ever sets CORRUPTED.
         */
        enum State { PENDING, RUNNING, FINISHED, CANCELLED, CORRUPTED }

        /**
         * Volatile so a CANCELLED written by another thread is seen by the per-track checks in
         * load and save; a cancel set before either call starts is overwritten by its first line,
         * which sets RUNNING.
         */
        volatile State state = State.PENDING;
        /**
         * Set only by load, from the file's first long; save writes the current clock into the
         * file but leaves this field unchanged.
         */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file, and IOException, leaving the state
         * CORRUPTED, for one that can't be read.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Opened before the try, so a missing file's FileNotFoundException escapes unwrapped
            // and leaves the state RUNNING rather than CORRUPTED.
            InputStream file = context.openFileInput(filename);
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(file))) {
                timestamp = in.readLong();
                // Java evaluates arguments left to right, so the first string read is the id and
                // the second the name, matching the order save writes them.
                PlaylistBuilder builder = new PlaylistBuilder(readString(in), readString(in));
                builder.title = readString(in);
                builder.subtitle = readString(in);
                builder.distributor = readString(in);
                builder.albumArt = readString(in);
                // Four rows, one per track column, each sized by the stored count; a negative
                // count throws NegativeArraySizeException, which the catch below turns into
                // CORRUPTED and an IOException.
                String[][] tracks = new String[4][in.readInt()];
                for (int i = 0; i < tracks[0].length; i++) {
                    // A cancel returns with the state CANCELLED and the held playlist left as it
                    // was; the try still closes the stream.
                    if (state == State.CANCELLED) {
                        return;
                    }
                    // Each track's four strings sit together in the file, so one pass fills index
                    // i of files, titles, descriptions and trackTypes in that order.
                    for (String[] column : tracks) {
                        column[i] = readString(in);
                    }
                }
                playlist = builder.addTracks(tracks[0], tracks[1], tracks[2], tracks[3]).build();
                state = State.FINISHED;
            } catch (IOException | RuntimeException e) {
                state = State.CORRUPTED;
                // Runtime exceptions from bad data are wrapped, so callers catch only IOException;
                // an EOFException from a short file already is one and passes through as is.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // The whole file is built in memory first, so a cancel or a failing write here throws
            // before the file is opened and the old file stays untouched.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(System.currentTimeMillis());
            // Fixed order the loader relies on: id, name, title, subtitle, distributor, albumArt.
            // A two-track playlist becomes the time, these six strings, the count 2 and then eight
            // strings.
            for (String field : new String[] {playlist.id, playlist.name, playlist.title, playlist.subtitle, playlist.distributor, playlist.albumArt}) {
                writeString(out, field);
            }
            // The count comes from files alone; the other three arrays must be at least as long or
            // the loop throws ArrayIndexOutOfBoundsException.
            out.writeInt(playlist.files.length);
            for (int i = 0; i < playlist.files.length; i++) {
                if (state == State.CANCELLED) {
                    // Thrown rather than returned so the caller can tell a cancelled save from a
                    // finished one; the state stays CANCELLED.
                    throw new InterruptedIOException("saving cancelled");
                }
                writeString(out, playlist.files[i]);
                writeString(out, playlist.titles[i]);
                writeString(out, playlist.descriptions[i]);
                writeString(out, playlist.trackTypes[i]);
            }
            // MODE_PRIVATE replaces any earlier content; only at this point is the old file
            // overwritten.
            try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                bytes.writeTo(file);
            }
            state = State.FINISHED;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isCorrupted() {
            return state == State.CORRUPTED;
        }

        /**
         * A flag before each string keeps null apart from the empty string: null takes one byte,
         * while "ab" takes 1 flag byte + 2 length bytes + 2 = 5 bytes. writeUTF throws for a
         * string whose encoding passes 65535 bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Makes a playlist from an id and a name, the fields set on it and the tracks appended to it.
     * A cancel, set from another thread, stops appending.
     */
    static class PlaylistBuilder {
        final String id;
        final String name;
        String title;
        String subtitle;
        String distributor;
        String albumArt;
        String[] files = new String[0];
        String[] titles = new String[0];
        String[] descriptions = new String[0];
        String[] trackTypes = new String[0];
        private volatile PlaylistStore.State state = PlaylistStore.State.PENDING;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends a track for each entry of files, with the same entry of the other arrays.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistStore.State.RUNNING;
            // Appends after the existing tracks: with 3 tracks held and 2 passed, the arrays grow
            // to 5 and the new tracks land at 3 and 4. Each passed array must be at least as long
            // as files.
            int start = this.files.length;
            this.files = Arrays.copyOf(this.files, start + files.length);
            this.titles = Arrays.copyOf(this.titles, start + files.length);
            this.descriptions = Arrays.copyOf(this.descriptions, start + files.length);
            this.trackTypes = Arrays.copyOf(this.trackTypes, start + files.length);
            // The cancel is checked before each track; slots not reached keep the null that copyOf
            // put in.
            for (int i = 0; i < files.length && state != PlaylistStore.State.CANCELLED; i++) {
                this.files[start + i] = files[i];
                this.titles[start + i] = titles[i];
                this.descriptions[start + i] = descriptions[i];
                this.trackTypes[start + i] = trackTypes[i];
            }
            return this;
        }

        Playlist build() {
            // A cancel set earlier stays visible after build, so isCancelled still reports it.
            if (state != PlaylistStore.State.CANCELLED) {
                state = PlaylistStore.State.FINISHED;
            }
            return new Playlist(this);
        }

        void cancel() {
            state = PlaylistStore.State.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistStore.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistStore.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistStore.State.CANCELLED;
        }
    }
}
