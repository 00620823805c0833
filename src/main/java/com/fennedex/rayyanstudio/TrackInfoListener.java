/*
 * A single abstract method, so a lambda can serve as the listener.
 */
package com.fennedex.rayyanstudio;

/**
 * Hears the tags read from a track; null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
