/*
 * Holds the artist, album and genre tags of one track, read once through a short-lived retriever
 * and then unchangeable.
 */
package com.fennedex.rayyanstudio;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track, read with Android's MediaMetadataRetriever.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of a file path or an http URL; returns null when the track has none, and
     * throws a RuntimeException when the source can't be read. Blocks: call it off the main thread.
     */
    static TrackInfo read(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The String and header-map form of setDataSource accepts both a local path and an
            // http URL; the empty map adds no request headers.
            retriever.setDataSource(source, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // Null only when all three tags are missing; one present tag is enough, so a track
            // with only a genre gives a TrackInfo with null artist and album.
            return (artist == null && album == null && genre == null) ? null : new TrackInfo(artist, album, genre);
        } finally {
            try {
                // Runs on success and on failure, so the retriever's native resources are freed
                // either way.
                retriever.release();
            } catch (IOException e) {
                // the tags are read already
            }
        }
    }
}
