/*
 * Maps the notification's stop and play broadcasts onto PodcastService, but only while the
 * application object holds a selected podcast. Each accepted broadcast starts the service with the
 * matching player action and logs two events: a podcast event and a podcast player event tagged
 * with the lock screen source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.PodcastService;

public class NotificationPodcastPlayerBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.king1019.BROADCAST_PLAYER_STOP")) {
                // Without a selected podcast the broadcast is dropped, so no service is started
                // and no analytics are sent, since both events carry the selected podcast.
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent podIntent = new Intent(context, PodcastService.class);
                    podIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_STOP");
                    ContextCompat.startForegroundService(context, podIntent);

                    // A stop logs a generic pause event with a null third argument plus an
                    // AUDIO_PAUSE player event; the play branch mirrors this with AUDIO_PLAYBACK.
                    Analytics.getInstance(context).trackFirebasePodcastEvent("pause", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PAUSE, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            } else if (intent.getAction().equals("com.quarotor.king1019.BROADCAST_PLAYER_PLAY")) {
                if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                    Intent podIntent = new Intent(context, PodcastService.class);
                    podIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_PLAY");
                    ContextCompat.startForegroundService(context, podIntent);

                    Analytics.getInstance(context).trackFirebasePodcastEvent("play", BrandedApplication.getContext().getSelectedPodcast(), null, context);
                    Analytics.getInstance(context).trackFirebasePodcastPlayerEvent(Analytics.PodcastPlayerEvent.AUDIO_PLAYBACK, "lock screen", BrandedApplication.getContext().getSelectedPodcast(), context);
                }
            }
        }
    }


}
