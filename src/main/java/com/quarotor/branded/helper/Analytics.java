/*
 * Sends player and podcast events to Firebase Analytics through one lazily built instance. Each
 * track method fills a Bundle of string parameters and logs it under a fixed event name:
 * streaming_player, podcast or podcast_player. The two podcast events share podcastBundle for the
 * source, the podcast id and the title.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.quarotor.branded.model.Podcast;

/** Logs the player events to Firebase Analytics. */
public class Analytics {
    public enum PodcastPlayerEvent { AUDIO_PLAYBACK, AUDIO_PAUSE }

    private static Analytics instance;
    private final FirebaseAnalytics firebaseAnalytics;

    private Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized, so two first calls at the same time still build one instance; once it exists,
     * later calls ignore their context argument.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void trackFirebaseStreamingPlayerEvent(String action, String source, Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        bundle.putString("source", source);
        firebaseAnalytics.logEvent("streaming_player", bundle);
    }

    public void trackFirebasePodcastEvent(String action, Podcast podcast, String source, Context context) {
        Bundle bundle = podcastBundle(podcast, source);
        bundle.putString("action", action);
        firebaseAnalytics.logEvent("podcast", bundle);
    }

    public void trackFirebasePodcastPlayerEvent(PodcastPlayerEvent event, String source, Podcast podcast, Context context) {
        Bundle bundle = podcastBundle(podcast, source);
        bundle.putString("event", event.name());
        firebaseAnalytics.logEvent("podcast_player", bundle);
    }

    /**
     * podcast must not be null; a null source leaves the key out of the bundle instead of storing
     * null.
     */
    private static Bundle podcastBundle(Podcast podcast, String source) {
        Bundle bundle = new Bundle();
        if (source != null) {
            bundle.putString("source", source);
        }
        bundle.putString("podcast_id", podcast.getPodcastId());
        bundle.putString("podcast_title", podcast.getTitle());
        return bundle;
    }
}
