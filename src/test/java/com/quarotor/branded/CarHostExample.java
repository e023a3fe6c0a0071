/*
 * Prints a car host's view of the app: the catalogue tree from the root down, then the session's
 * playback state after one episode is started through the session callback. Under Robolectric the
 * service intent that the callback sends is only recorded, so it is replayed here by hand.
 */
package com.quarotor.branded;

import static com.quarotor.branded.CarHost.*;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.service.PodcastService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start: does the car host's part. It stores a playlist, browses AndroidAutoService, plays a
 * podcast by its media id and prints the session's playback state.
 */
@RunWith(RobolectricTestRunner.class)
public class CarHostExample {

    @Test
    public void browseAndPlay() {
        String url = "http://localhost:8000/podcasts/morning-1.mp3";
        store(new PodcastPlaylist("morning", "The Morning Show"),
                new Podcast("morning-1", "Monday's episode", url, "morning"),
                new Podcast("morning-2", "Tuesday's episode", "http://localhost:8000/podcasts/morning-2.mp3", "morning"));
        // Gives the shadow player a duration of 1800000 ms (30 minutes) and no preparation delay
        // for this URL, so the episode can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1800000, 0));

        MediaBrowserCompat browser = connect();
        System.out.println("Root: " + browser.getRoot());
        print(browser, browser.getRoot(), "  ");

        System.out.println("Playing media id morning-1");
        sessionCallback().onPlayFromMediaId("morning-1", null);
        // The PodcastService is built from the recorded intent and its start command is run.
        Robolectric.buildService(PodcastService.class, nextStartedService(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE"))
                .create().startCommand(0, 1);
        // Runs the queued main-looper work, such as finishing preparation, before the state is
        // read.
        idle();
        MediaControllerCompat controller = new MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken());
        System.out.println("Playback state: " + controller.getPlaybackState());
    }

    private static void print(MediaBrowserCompat browser, String parentId, String indent) {
        // Depth-first: each browsable item is followed by its children two spaces deeper, e.g.
        // "The Morning Show [morning]" and then "  Monday's episode [morning-1, playable]" under
        // it.
        for (MediaBrowserCompat.MediaItem item : children(browser, parentId)) {
            System.out.println(indent + item.getDescription().getTitle() + " [" + item.getMediaId() + (item.isPlayable() ? ", playable]" : "]"));
            if (item.isBrowsable()) {
                print(browser, item.getMediaId(), indent + "  ");
            }
        }
    }
}
