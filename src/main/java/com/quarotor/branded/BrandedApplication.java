package com.quarotor.branded;

import android.app.Application;
import android.support.v4.media.session.MediaSessionCompat;

import com.quarotor.branded.model.Podcast;

import io.realm.Realm;

/**
 * Holds the state that the players, the receivers and the car service share: the one media
 * session, which player is current and whether it plays, and the selected podcast.
 */
public class BrandedApplication extends Application {
    public enum PlayerType { LISTENLIVE, PODCASTS }

    /**
     * Set in onCreate and null before it, so getContext only works once the application has been
     * created.
     */
    private static BrandedApplication context;
    private MediaSessionCompat mSession;
    private boolean playing;
    /**
     * The podcast player's flag, kept apart from playing, which belongs to the live stream.
     */
    private boolean podcastPlaying;
    /**
     * Null until a player service first changes its state.
     */
    private PlayerType currentPlayer;
    private Podcast selectedPodcast;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    public static BrandedApplication getContext() {
        return context;
    }

    public MediaSessionCompat getmSession() {
        return mSession;
    }

    public void setmSession(MediaSessionCompat mSession) {
        this.mSession = mSession;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public boolean isPodcastPlaying() {
        return podcastPlaying;
    }

    public void setPodcastPlaying(boolean podcastPlaying) {
        this.podcastPlaying = podcastPlaying;
    }

    public PlayerType getCurrentPlayer() {
        return currentPlayer;
    }

    public void setCurrentPlayer(PlayerType currentPlayer) {
        this.currentPlayer = currentPlayer;
    }

    public Podcast getSelectedPodcast() {
        return selectedPodcast;
    }

    /** Selects the stored podcast with this URL, or none when no podcast has it. */
    public void setSelectedPodcastURL(String podcastURL) {
        // The query names the field "podcastURL" as a string, so renaming that field in Podcast
        // means changing this string too.
        Realm realm = Realm.getDefaultInstance();
        selectedPodcast = realm.where(Podcast.class).equalTo("podcastURL", podcastURL).findFirst();
        realm.close();
    }
}
