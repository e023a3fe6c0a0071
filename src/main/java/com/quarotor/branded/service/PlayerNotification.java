/*
 * Both player services call startForeground after each command, each with its own notification id
 * and receiver. Each player therefore has its own notification, rebuilt every time to match the
 * current playing flag.
 */
package com.quarotor.branded.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.quarotor.branded.R;

/**
 * The player notification that keeps a player service in the foreground. Its one action, Stop
 * while playing and Play while stopped, is a broadcast to the service's notification receiver.
 */
class PlayerNotification {
    private static final String CHANNEL_ID = "player";

    static void startForeground(Service service, int notificationId, Class<? extends BroadcastReceiver> receiver, String title, boolean playing) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(service);
        // The channel is created only the first time; later calls reuse it at low importance.
        if (manager.getNotificationChannelCompat(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(service.getString(R.string.app_name))
                    .build());
        }

        Intent intent = new Intent(playing ? "com.quarotor.king1019.BROADCAST_PLAYER_STOP" : "com.quarotor.king1019.BROADCAST_PLAYER_PLAY");
        // The explicit class makes the broadcast reach only the given receiver.
        intent.setClass(service, receiver);
        // The Play and Stop intents differ in action, so they are distinct PendingIntents even
        // though both use request code 0; FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(service, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.android_auto_listen_live)
                .setContentTitle(title)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Stop" : "Play", pendingIntent)
                .build();
        // Calling again with the same id replaces the notification that is shown.
        service.startForeground(notificationId, notification);
    }
}
