/*
 * Streams live audio with a MediaPlayer on the play and stop actions of its start intents, then
 * reposts the Listen Live notification from the shared playing flag. The source is the stream URL
 * saved by StationManager, else the app's stream_url resource. Stop releases the player, so every
 * play opens the stream anew.
 */
package com.quarotor.branded.service;

import android.content.Intent;
import android.media.MediaPlayer;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.receiver.NotificationPlayerBroadcastReceiver;

import java.io.IOException;

/** Plays the live stream, or the stream of the station chosen last. */
public class StreamService extends AndroidAutoService {
    private static final int NOTIFICATION_ID = 1;
    private MediaPlayer mediaPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Any other action, including none, only reposts the notification.
        if ("com.quarotor.king1019.ACTION_PLAYER_PLAY".equals(action)) {
            play();
        } else if ("com.quarotor.king1019.ACTION_PLAYER_STOP".equals(action)) {
            release();
            setPlaying(false);
        }

        PlayerNotification.startForeground(this, NOTIFICATION_ID, NotificationPlayerBroadcastReceiver.class,
                "Listen Live", BrandedApplication.getContext().isPlaying());
        return START_NOT_STICKY;
    }

    private void play() {
        String streamUrl = StationManager.getSavedStreamUrl();
        // The previous player is released before a new one is made, so repeated plays never run
        // two streams.
        release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(streamUrl != null ? streamUrl : getString(R.string.stream_url));
        } catch (IOException e) {
            e.printStackTrace();
            release();
            return;
        }
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.prepareAsync();
        // Marks live streaming as the current player and passes the flag to the inherited
        // toggleMediaPlaybackState.
        setPlaying(true);
    }

    private void setPlaying(boolean playing) {
        BrandedApplication.getContext().setPlaying(playing);
        BrandedApplication.getContext().setCurrentPlayer(BrandedApplication.PlayerType.LISTENLIVE);
        toggleMediaPlaybackState(playing);
    }

    private void release() {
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
}
