/*
 * Robolectric tests that drive AndroidAutoService the way a car host would, through the CarHost
 * helpers: connecting a MediaBrowserCompat, reading the catalogue by parent id, calling the
 * session callback and checking the service intents it sends. store replaces the stored data
 * before each check that depends on it. nextStartedService pops started services one at a time, so
 * an unexpected extra intent shows up in a later assertNull.
 */
package com.quarotor.branded;

import static com.quarotor.branded.CarHost.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** AndroidAutoService as a car host browses and controls it. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAutoServiceTest {

    /** The station-directory build: its package name contains "radiopup". */
    public static class RadiopupApplication extends BrandedApplication {
        /**
         * Only the package name changes, and that is what Utility.isRadiopup reads.
         */
        @Override
        public String getPackageName() {
            return "com.quarotor.radiopup";
        }
    }

    private static List<String> titles(MediaBrowserCompat browser, String parentId) {
        // A trailing slash marks a browsable item, so one list compares both titles and kinds,
        // e.g. "Podcasts/" against "Listen Live".
        return children(browser, parentId).stream().map(item -> item.getDescription().getTitle() + (item.isPlayable() ? "" : "/")).collect(Collectors.toList());
    }

    @Test
    public void browsesThePodcastCatalogue() {
        MediaBrowserCompat browser = connect();
        // With nothing stored, the root holds only the live stream.
        assertEquals(List.of("Listen Live"), titles(browser, browser.getRoot()));

        store(new PodcastPlaylist("news", "News"), new PodcastPlaylist("arts", "Arts"),
                new Podcast("n1", "Headlines", "http://localhost:8000/n1.mp3", "news"),
                new Podcast("a1", "Gallery", "http://localhost:8000/a1.mp3", "arts"));
        assertEquals(List.of("Listen Live", "Podcasts/"), titles(browser, browser.getRoot()));
        // Arts comes before News even though News was stored first.
        assertEquals(List.of("Arts/", "News/"), titles(browser, "podcastsMediaId"));
        List<MediaBrowserCompat.MediaItem> podcasts = children(browser, "news");
        assertEquals(1, podcasts.size());
        // A podcast's media id is its podcastId, the id that onPlayFromMediaId takes later.
        assertEquals("n1", podcasts.get(0).getMediaId());
        assertTrue(podcasts.get(0).isPlayable());
    }

    @Test
    @Config(application = RadiopupApplication.class)
    public void browsesTheStationCatalogueAndPlaysAStation() {
        // Two stations share Austin and two share Rock, so each folder list shows every name once.
        store(new Station("s1", "Rock 101", "Boston", "Rock", "http://localhost:8000/s1", false), new Station("s2", "Jazz FM", "Austin", "Jazz", "http://localhost:8000/s2", true),
                new Station("s3", "Classic Rock", "Austin", "Rock", "http://localhost:8000/s3", true));
        MediaBrowserCompat browser = connect();
        // The radiopup package replaces the root with the station-directory folders.
        assertEquals(List.of("Browse A-Z/", "Genres/", "Favorites/"), titles(browser, browser.getRoot()));
        assertEquals(List.of("Austin/", "Boston/"), titles(browser, "marketsMediaId"));
        assertEquals(List.of("Jazz/", "Rock/"), titles(browser, "genresMediaId"));
        assertEquals(List.of("Classic Rock", "Jazz FM"), titles(browser, "favoritesMediaId"));
        // A folder name works as a parent id for either kind: Rock matches by genre and Austin
        // below by market, and both lists come back in name order.
        assertEquals(List.of("Classic Rock", "Rock 101"), titles(browser, "Rock"));
        assertEquals(List.of("Classic Rock", "Jazz FM"), titles(browser, "Austin"));

        // Playing a station saves its URL, which StreamService then plays instead of stream_url.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/s2"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        sessionCallback().onPlayFromMediaId("s2", null);
        Intent play = nextStartedService(StreamService.class, "ACTION_PLAYER_PLAY");
        // Robolectric only records started services, so the recorded intent is handed to a service
        // built here and its start command is run.
        StreamService service = Robolectric.buildService(StreamService.class, play).create().startCommand(0, 1).get();
        // The player is private, so it is read by reflection to check its data source.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(DataSource.toDataSource("http://localhost:8000/s2"), shadowOf(player).getDataSource());
    }

    private static Intent mediaButton(int action) {
        // A key event with the given action on the play/pause key, wrapped the way media buttons
        // arrive as an intent.
        return new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    }

    @Test
    public void sessionCallbackCommandsTheCurrentPlayer() {
        connect();
        MediaSessionCompat.Callback callback = sessionCallback();
        BrandedApplication app = BrandedApplication.getContext();
        // onPlay, before the test chooses any player, goes to the live stream.
        callback.onPlay();
        nextStartedService(StreamService.class, "ACTION_PLAYER_PLAY");
        callback.onStop();
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        callback.onPause();
        // While nothing is marked playing, neither the earlier stop nor this pause sends any
        // intent.
        assertNull(shadowOf(app).getNextStartedService());
        app.setPodcastPlaying(true);
        callback.onStop();
        // Once the podcast flag is set, stop reaches PodcastService.
        nextStartedService(PodcastService.class, "ACTION_PLAYER_STOP");
        callback.onPlay();
        nextStartedService(PodcastService.class, "ACTION_PLAYER_PLAY");
        // The two custom actions map to the back and forward jumps.
        callback.onCustomAction("jumpBack30", null);
        nextStartedService(PodcastService.class, "ACTION_PLAYER_BACKWARD");
        callback.onCustomAction("jumpForward30", null);
        nextStartedService(PodcastService.class, "ACTION_PLAYER_FORWARD");

        // Play/pause follows the current player's flag; a key-up is left to the default handling.
        app.setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        app.setPlaying(true);
        assertFalse(callback.onMediaButtonEvent(mediaButton(KeyEvent.ACTION_UP)));
        // A key-down toggles: with playing true it sends stop, and after setPlaying(false) it
        // sends play.
        assertTrue(callback.onMediaButtonEvent(mediaButton(KeyEvent.ACTION_DOWN)));
        nextStartedService(StreamService.class, "ACTION_PLAYER_STOP");
        app.setPlaying(false);
        assertTrue(callback.onMediaButtonEvent(mediaButton(KeyEvent.ACTION_DOWN)));
        nextStartedService(StreamService.class, "ACTION_PLAYER_PLAY");
        app.setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        // podcastPlaying is still true from before, so the podcast player gets stop.
        assertTrue(callback.onMediaButtonEvent(mediaButton(KeyEvent.ACTION_DOWN)));
        nextStartedService(PodcastService.class, "ACTION_PLAYER_STOP");

        callback.onPlayFromMediaId("listenLiveMediaId", null);
        nextStartedService(StreamService.class, "ACTION_PLAYER_PLAY");
        store(new Podcast("n1", "Headlines", "http://localhost:8000/n1.mp3", "news"));
        // An id that is neither the live stream nor a stored podcast starts nothing.
        callback.onPlayFromMediaId("unknown", null);
        assertNull(shadowOf(app).getNextStartedService());
        callback.onPlayFromMediaId("n1", null);
        nextStartedService(PodcastService.class, "ACTION_PLAYER_PLAY_REMOTE");
        // Playing an episode by id selects it in BrandedApplication before PodcastService is told
        // to play it remotely.
        assertEquals("n1", app.getSelectedPodcast().getPodcastId());

        // Only the media buttons have logged so far; in car UI mode the callbacks log too.
        assertEquals(3, PlaybackTest.analyticsEvents().size());
        // Robolectric's UiModeManager shadow switches the mode that Utility.isCarUiMode reads.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR);
        callback.onPlay();
        List<String> events = PlaybackTest.analyticsEvents();
        assertEquals(4, events.size());
        // The fourth event, logged by this onPlay, carries the android auto source.
        assertTrue(events.get(3), events.get(3).contains("source=android auto"));
    }
}
