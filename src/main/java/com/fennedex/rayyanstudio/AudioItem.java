/*
 * Holds one track's title and file name; the player screen keys that track's album art by this
 * object.
 */
package com.fennedex.rayyanstudio;

/**
 * One track of the playlist that the player screen shows: its title and its file.
 */
final class AudioItem {
    final String title;
    final String fileName;

    AudioItem(String title, String fileName) {
        this.title = title;
        this.fileName = fileName;
    }
}
