/*
 * Plays one podcast episode at a time with a MediaPlayer, driven by the action strings of its
 * start intents, and lists playlists and their episodes for the car catalogue. Each command
 * updates the shared flags in BrandedApplication through setPlaying, then reposts the foreground
 * notification from the selected podcast and the podcastPlaying flag. prepared is true only
 * between a finished asynchronous preparation and the next release, so it also means mediaPlayer
 * is not null; the calls that need a prepared player check it first.
 */
package com.quarotor.branded.service;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;
import com.quarotor.branded.receiver.NotificationPodcastPlayerBroadcastReceiver;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.util.List;

/** Plays the selected podcast episode, and builds the podcast catalogue for car clients. */
public class PodcastService extends AndroidAutoService {
    private static final int NOTIFICATION_ID = 2;
    private static final int JUMP_MS = 30000;
    private MediaPlayer mediaPlayer;
    private boolean prepared;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // String.valueOf turns a null action into "null", which matches no case, so such an intent
        // only reposts the notification.
        switch (String.valueOf(intent.getAction())) {
            case "com.quarotor.king1019.ACTION_PLAYER_PLAY_REMOTE":
                playRemote();
                break;
            case "com.quarotor.king1019.ACTION_PLAYER_PLAY":
                // With no player yet, play starts the selected episode from its beginning;
                // otherwise it resumes. While preparation is still running, only the flag is set,
                // and the prepared listener then starts playback.
                if (mediaPlayer == null) {
                    playRemote();
                } else {
                    if (prepared) {
                        mediaPlayer.start();
                    }
                    setPlaying(true);
                }
                break;
            case "com.quarotor.king1019.ACTION_PLAYER_STOP":
                // Pausing instead of releasing keeps the position for the next play.
                if (prepared && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
                setPlaying(false);
                break;
            case "com.quarotor.king1019.ACTION_PLAYER_BACKWARD":
                jump(-JUMP_MS);
                break;
            case "com.quarotor.king1019.ACTION_PLAYER_FORWARD":
                jump(JUMP_MS);
                break;
        }

        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        PlayerNotification.startForeground(this, NOTIFICATION_ID, NotificationPodcastPlayerBroadcastReceiver.class,
                podcast != null ? podcast.getTitle() : "Podcasts", BrandedApplication.getContext().isPodcastPlaying());
        return START_NOT_STICKY;
    }

    /** Plays the selected podcast from its start. */
    private void playRemote() {
        Podcast podcast = BrandedApplication.getContext().getSelectedPodcast();
        // With nothing selected, the state is left as it was.
        if (podcast == null) {
            return;
        }
        // Frees any earlier episode first, so only one player exists.
        release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(podcast.getPodcastURL());
        } catch (IOException e) {
            e.printStackTrace();
            // A bad source leaves no player and the playing flag unchanged.
            release();
            return;
        }
        // A stop that comes while the episode loads keeps it from starting.
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                player.start();
            }
        });
        mediaPlayer.prepareAsync();
        // The notification shows Stop at once, while the episode is still loading.
        setPlaying(true);
    }

    /** Seeks by deltaMs, kept within the episode. */
    private void jump(int deltaMs) {
        if (prepared) {
            // Example: at 10000 ms a back jump gives -20000, clamped to 0; at 1790000 ms in an
            // 1800000 ms episode a forward jump gives 1820000, clamped to 1800000. Jumps before
            // preparation are ignored.
            int position = mediaPlayer.getCurrentPosition() + deltaMs;
            mediaPlayer.seekTo(Math.max(0, Math.min(mediaPlayer.getDuration(), position)));
        }
    }

    private void setPlaying(boolean playing) {
        BrandedApplication.getContext().setPodcastPlaying(playing);
        // Marks podcasts as the current player, the one that the session's play, stop and
        // media-button commands go to.
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.PODCASTS);
        toggleMediaPlaybackState(playing);
    }

    private void release() {
        // Reset before the player is dropped, so prepared never outlives it.
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    /** One browsable item per playlist, in the order given. */
    public static void generateAndroidAutoPlaylistItems(Result<List<MediaItem>> result, Realm realm, RealmResults<PodcastPlaylist> realmResults, List<MediaItem> mediaItemList, Context context) {
        for (PodcastPlaylist playlist : realmResults) {
            mediaItemList.add(Utility.createMediaItem(context, playlist.getPlaylistId(), playlist.getTitle(), R.drawable.android_auto_podcasts, MediaItem.FLAG_BROWSABLE));
        }
        // Closes the realm it was given; realmResults must come from that realm and are read fully
        // before the close.
        realm.close();
        result.sendResult(mediaItemList);
    }

    /** One playable item per podcast of the playlist parentId; its media id is the podcastId. */
    public static void generateAndroidAutoPodcastItems(Result<List<MediaItem>> result, Realm realm, String parentId, List<MediaItem> mediaItemList, Context context) {
        for (Podcast podcast : realm.where(Podcast.class).equalTo("playlistId", parentId).findAll()) {
            mediaItemList.add(Utility.createMediaItem(context, podcast.getPodcastId(), podcast.getTitle(), R.drawable.android_auto_podcasts, MediaItem.FLAG_PLAYABLE));
        }
        // An unknown playlist id gives an empty list; the given realm is closed here as well.
        realm.close();
        result.sendResult(mediaItemList);
    }
}
