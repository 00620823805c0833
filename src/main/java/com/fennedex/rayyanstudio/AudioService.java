/*
 * Keeps a process-wide map of playlists by id. Registering a playlist with an existing id replaces
 * the earlier one, and unregistering removes whatever playlist holds that id.
 */
package com.fennedex.rayyanstudio;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The static registry of the playlists that the playlist managers have loaded, by playlist id.
 * Playback is not part of this program.
 */
final class AudioService {
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();

    static void registerPlaylist(Playlist playlist) {
        playlists.put(playlist.id, playlist);
    }

    static void unregisterPlaylist(Playlist playlist) {
        playlists.remove(playlist.id);
    }
}
