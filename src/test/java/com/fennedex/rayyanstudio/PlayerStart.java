/*
 * Launches the player activity through Robolectric and uses a ServiceHost to drive the main looper
 * and any services the screen starts until the track list has rows. It then prints the screen
 * title, the row count and each row's track title.
 */
package com.fennedex.rayyanstudio;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: launches the player screen as Android would,
 * hands each service the intents that the app sends, and prints the tracks the screen shows.
 * Run: mvn -q test -Dtest=PlayerStart
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    @Test
    public void start() {
        ServiceHost host = new ServiceHost();
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be looked up straight away.
        Audioplayer_1600952803_7712a3a6e3 screen = Robolectric.buildActivity(Audioplayer_1600952803_7712a3a6e3.class).setup().get();
        RecyclerView tracks = screen.findViewById(R.id.tracks);
        // Any work the screen hands to a service runs only while await delivers it, so reading the
        // list without this wait could report zero rows.
        host.await(() -> tracks.getChildCount() > 0);
        System.out.println(screen.getTitle() + ": " + tracks.getChildCount() + " tracks");
        // getChildCount counts the row views the RecyclerView has laid out, so a long list may
        // print fewer titles than it holds.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println("  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText());
        }
    }
}
