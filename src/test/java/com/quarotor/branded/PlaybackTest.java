/*
 * Exercises the notification broadcast receivers and the stream and podcast player services under
 * Robolectric. Receivers get explicit broadcasts and are judged by the service start each one
 * queues and by the analytics events read back from the log under the FirebaseAnalytics tag.
 * Services are built once with a ServiceController and driven by a series of start commands, and
 * their MediaPlayer is read from a private field. That player plays media info registered with
 * ShadowMediaPlayer before the service starts. The tests store podcasts and set the selected
 * podcast URL on the shared application before any receiver or service reads them.
 */
package com.quarotor.branded;

import static com.quarotor.branded.CarHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.session.PlaybackStateCompat;

import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;
import com.quarotor.branded.service.PodcastService;
import com.quarotor.branded.service.StreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

/** The notification receivers and the two player services that they command. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * One episode URL serves as the stored podcast's URL, the selected URL and the data source
     * registered with ShadowMediaPlayer, so all three must stay equal.
     */
    private static final String URL = "http://localhost:8000/episode.mp3";
    private final BrandedApplication app = (BrandedApplication) RuntimeEnvironment.getApplication();

    private void broadcast(String action, Class<?> receiver) {
        // setClass makes the Intent explicit, so only the named receiver gets it, even though both
        // receivers take the same action names.
        app.sendBroadcast(new Intent(ACTION + action).setClass(app, receiver));
        idle();
    }

    static List<String> analyticsEvents() {
        // Each entry is one logged event as text, the event name then the Bundle's printed form.
        // Entries come in logging order, so indexes count from the test's first tracked event.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    private static <T extends Service> T start(ServiceController<T> controller, String action) {
        // Every call passes flags 0 and start id 1. Repeated calls hand new intents to the same
        // service instance, which is how a test walks one service through a sequence of commands.
        controller.withIntent(new Intent(ACTION + action)).startCommand(0, 1);
        idle();
        return controller.get();
    }

    private static MediaPlayer player(Service service) {
        // After a stream stop this field reads null, which the stream test asserts.
        return ReflectionHelpers.getField(service, "mediaPlayer");
    }

    /** Taps the notification's one action. */
    private static void tapNotificationAction(Service service, String label) throws Exception {
        // Checking the label first makes sure the tap is the action the test means, since it
        // changes between Stop and Play.
        Notification.Action action = shadowOf(service).getLastForegroundNotification().actions[0];
        assertEquals(label, action.title.toString());
        // Firing the PendingIntent stands for the user's tap. The test then looks for the service
        // start command that the tap caused.
        action.actionIntent.send();
        idle();
    }

    @Test
    public void receiversCommandTheirServices() {
        broadcast("BROADCAST_PLAYER_PLAY", NotificationPlayerBroadcastReceiver.class);
        nextStartedService(StreamService.class, "ACTION_PLAYER_PLAY");
        broadcast("BROADCAST_PLAYER_STOP", NotificationPlayerBroadcastReceiver.class);
        nextStartedService(StreamService.class, "ACTION_PLAYER_STOP");
        // Delivered straight to onReceive rather than broadcast. The count of 2 below shows that
        // neither this screen-on intent nor the podcast play with no selection logs an event.
        new NotificationPlayerBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        // With no podcast selected the podcast receiver sends nothing.
        broadcast("BROADCAST_PLAYER_PLAY", NotificationPodcastPlayerBroadcastReceiver.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(2, analyticsEvents().size());
        // The lookaheads accept the action and source keys in either order inside the printed
        // Bundle.
        assertTrue(analyticsEvents().get(0).matches("streaming_player Bundle\\[\\{(?=.*action=play)(?=.*source=lock screen).*"));

        store(new Podcast("ep-7", "Episode 7", URL, "list"));
        app.setSelectedPodcastURL(URL);
        broadcast("BROADCAST_PLAYER_STOP", NotificationPodcastPlayerBroadcastReceiver.class);
        nextStartedService(PodcastService.class, "ACTION_PLAYER_STOP");
        broadcast("BROADCAST_PLAYER_PLAY", NotificationPodcastPlayerBroadcastReceiver.class);
        nextStartedService(PodcastService.class, "ACTION_PLAYER_PLAY");
        List<String> events = analyticsEvents();
        // The two podcast broadcasts add four events to the earlier two. Events 3 and 4 are not
        // checked.
        assertEquals(6, events.size());
        // The negative lookahead requires that this pause event carries no source key.
        assertTrue(events.get(2).matches("podcast Bundle\\[\\{(?!.*source)(?=.*action=pause)(?=.*podcast_id=ep-7)(?=.*podcast_title=Episode 7).*"));
        assertTrue(events.get(5).matches("podcast_player Bundle\\[\\{(?=.*event=AUDIO_PLAYBACK)(?=.*source=lock screen)(?=.*podcast_id=ep-7).*"));
    }

    @Test
    public void streamServicePlaysAndStops() throws Exception {
        // ShadowMediaPlayer needs media info for a data source before the service sets it. Here
        // that is a duration of 600000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/live"), new ShadowMediaPlayer.MediaInfo(600000, 0));
        ServiceController<StreamService> controller = Robolectric.buildService(StreamService.class).create();
        StreamService service = start(controller, "ACTION_PLAYER_PLAY");
        assertEquals(DataSource.toDataSource("http://localhost:8000/live"), shadowOf(player(service)).getDataSource());
        assertTrue(player(service).isPlaying());
        assertTrue(app.isPlaying());
        assertEquals(BrandedApplication.PlayerType.LISTENLIVE, app.getCurrentPlayer());
        PlaybackStateCompat state = app.getmSession().getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        // Exactly pause is offered while the stream plays.
        assertEquals(PlaybackStateCompat.ACTION_PAUSE, state.getActions());

        tapNotificationAction(service, "Stop");
        // The tap only queues a start request, so its intent is fed back to the same controller
        // with start id 2 for the service to handle.
        controller.withIntent(nextStartedService(StreamService.class, "ACTION_PLAYER_STOP")).startCommand(0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        // Stopping the stream releases the player, so the field reads null.
        assertNull(player(service));
        assertFalse(app.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_STOPPED, app.getmSession().getController().getPlaybackState().getState());
        // Once stopped, the notification's first action turns into Play.
        tapNotificationAction(service, "Play");
        nextStartedService(StreamService.class, "ACTION_PLAYER_PLAY");
    }

    @Test
    public void podcastServicePlaysPausesResumesAndJumps() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(100000, 0));
        store(new Podcast("ep-1", "Episode 1", URL, "list"));
        app.setSelectedPodcastURL(URL);
        ServiceController<PodcastService> controller = Robolectric.buildService(PodcastService.class).create();
        // The player is captured once. Later asserts on this same object show that a podcast stop
        // pauses it rather than replacing it.
        MediaPlayer player = player(start(controller, "ACTION_PLAYER_PLAY_REMOTE"));
        assertEquals(DataSource.toDataSource(URL), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals(BrandedApplication.PlayerType.PODCASTS, app.getCurrentPlayer());

        start(controller, "ACTION_PLAYER_FORWARD");
        start(controller, "ACTION_PLAYER_STOP");
        assertFalse(player.isPlaying());
        assertFalse(app.isPodcastPlaying());
        start(controller, "ACTION_PLAYER_PLAY");
        assertTrue(player.isPlaying());
        assertTrue(app.isPodcastPlaying());
        // A single forward from the start, before the pause, left the position at 30000 ms.
        assertEquals(30000, player.getCurrentPosition());
        start(controller, "ACTION_PLAYER_BACKWARD");
        start(controller, "ACTION_PLAYER_BACKWARD");
        // Two backward steps from 30000 end at 0, not at a negative position.
        assertEquals(0, player.getCurrentPosition());
        for (int i = 0; i < 4; i++) {
            start(controller, "ACTION_PLAYER_FORWARD");
        }
        // Four forwards from 0 would pass 120000, but the position stops at the 100000 ms
        // duration.
        assertEquals(100000, player.getCurrentPosition());

        // The podcast notification reaches the podcast receiver alone, not the stream one.
        tapNotificationAction(controller.get(), "Stop");
        nextStartedService(PodcastService.class, "ACTION_PLAYER_STOP");
        // No stream stop is queued after the podcast stop.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
