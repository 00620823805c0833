/*
 * Holds a decoded bitmap with its source URL, which the player screen compares before showing the
 * art.
 */
package com.fennedex.rayyanstudio;

import android.graphics.Bitmap;

/**
 * Album art that AlbumArtLoader has loaded, with the address it came from.
 */
final class AlbumArt {
    final String url;
    final Bitmap bitmap;

    AlbumArt(String url, Bitmap bitmap) {
        this.url = url;
        this.bitmap = bitmap;
    }
}
