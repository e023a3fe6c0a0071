/*
 * Turns the stop and play broadcasts from the player notification into the matching stop or play
 * action on StreamService, then records a streaming player event tagged with the lock screen
 * source.
 */
package com.quarotor.branded.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.service.StreamService;

public class NotificationPlayerBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context != null && intent != null) {
            if (intent.getAction().equals("com.quarotor.king1019.BROADCAST_PLAYER_STOP")) {
                Intent streamIntent = new Intent(context, StreamService.class);
                streamIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_STOP");
                // The service receives an action string that mirrors the broadcast, and it is
                // started as a foreground service so the start is allowed while the app is in the
                // background.
                ContextCompat.startForegroundService(context, streamIntent);
                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("pause", "lock screen", context);
            } else if (intent.getAction().equals("com.quarotor.king1019.BROADCAST_PLAYER_PLAY")) {
                Intent streamIntent = new Intent(context, StreamService.class);
                streamIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_PLAY");
                ContextCompat.startForegroundService(context, streamIntent);

                Analytics.getInstance(context).trackFirebaseStreamingPlayerEvent("play", "lock screen", context);
            }
        }
    }


}
