/*
 * Exposes the app's content to media browser clients such as Android Auto and routes their
 * transport commands to the streaming and podcast services. onCreate sets up a media session,
 * reusing one held by the application object, and publishes its token. The session callback turns
 * play, pause, stop, media-id and custom actions into intents for StreamService or PodcastService,
 * chosen by the application's current player type and playing flags. onLoadChildren builds one of
 * two browse trees depending on Utility.isRadiopup(): a station tree backed by StationManager, or
 * a live-plus-podcasts tree read from Realm.
 */
package com.quarotor.branded.service;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.helper.Analytics;
import com.quarotor.branded.helper.StationManager;
import com.quarotor.branded.helper.Utility;
import com.quarotor.branded.model.Podcast;
import com.quarotor.branded.model.PodcastPlaylist;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.List;

public class AndroidAutoService extends MediaBrowserServiceCompat {
    /**
     * These action names are compared in onCustomAction, and each maps to a backward or forward
     * jump request sent to PodcastService.
     */
    public final static String CUSTOM_ACTION_JUMP_BACKWARD = "jumpBack30";
    public final static String CUSTOM_ACTION_JUMP_FORWARD = "jumpForward30";
    /**
     * Media ids for the fixed browse nodes: ROOT_MEDIA_ID is the root handed out by onGetRoot, and
     * each other id is matched as a parentId in onLoadChildren or as a mediaId in playAndroidAuto.
     */
    private static final String ROOT_MEDIA_ID = "rootMediaId";
    private static final String LISTEN_LIVE_MEDIA_ID = "listenLiveMediaId";
    private static final String PODCASTS_MEDIA_ID = "podcastsMediaId";
    private static final String MARKETS_MEDIA_ID = "marketsMediaId";
    private static final String GENRES_MEDIA_ID = "genresMediaId";
    public final static String FAVORITES_MEDIA_ID = "favoritesMediaId";
    /**
     * These are set once in setupMediaSession, and mSession may be a session that another instance
     * created and stored on the application object.
     */
    protected MediaControllerCompat mController;
    protected MediaSessionCompat mSession;
    private MediaSessionCompat.Token mSessionToken;

    /**
     * Each playback callback delegates to the resume, stop or play helpers, and it logs an
     * analytics event only when Utility.isCarUiMode reports car mode, so the android auto source
     * is tagged only then.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            System.out.println("PLAY");
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            System.out.println("PAUSE");
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            System.out.println("STOP");
            // Stop is handled the same way as pause, including the pause analytics label.
            stopAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            super.onPlayFromMediaId(mediaId, extras);
            System.out.println("PLAY FROM MEDIA ID: " + mediaId);
            // mediaId is a browse-tree id: LISTEN_LIVE_MEDIA_ID, a podcastId, or a value handed to
            // StationManager.saveStreamUrl, depending on the mode.
            playAndroidAuto(mediaId);

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            super.onPlayFromSearch(query, extras);
            System.out.println("PLAY FROM SEARCH");
            // The search query is not used; this resumes whichever player is current.
            resumeAndroidAuto();

            if (Utility.isCarUiMode(AndroidAutoService.this)) {
                Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "android auto", AndroidAutoService.this);
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            super.onCustomAction(action, extras);

            // Jump actions always go to PodcastService, whatever the current player type.
            if (action.equals(CUSTOM_ACTION_JUMP_BACKWARD)) {
                Intent podIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                podIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_BACKWARD");
                // Any exception from starting the service is printed and swallowed, so the session
                // callback returns normally.
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, podIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (action.equals(CUSTOM_ACTION_JUMP_FORWARD)) {
                Intent podIntent = new Intent(AndroidAutoService.this, PodcastService.class);
                podIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_FORWARD");
                try {
                    ContextCompat.startForegroundService(AndroidAutoService.this, podIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Only ACTION_MEDIA_BUTTON intents are inspected; anything else, or a null session,
            // falls through to return false.
            if ((mSession != null) && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Only ACTION_DOWN is acted on, so a press that also delivers ACTION_UP toggles
                // playback once rather than twice.
                if ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN)) {
                    int keycode = keyEvent.getKeyCode();

                    if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        // Play/pause is decided by the current player's playing flag, and it is
                        // logged with the lock screen source.
                        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS ? BrandedApplication.getContext().isPodcastPlaying() : BrandedApplication.getContext().isPlaying()) {
                            // For example, with the podcast player current and isPodcastPlaying
                            // true, this sends ACTION_PLAYER_STOP to PodcastService and logs
                            // pause.
                            stopAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("pause", "lock screen", AndroidAutoService.this);
                        } else {
                            resumeAndroidAuto();
                            Analytics.getInstance(AndroidAutoService.this).trackFirebaseStreamingPlayerEvent("play", "lock screen", AndroidAutoService.this);
                        }

                        return true;
                    } else if (keycode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        stopAndroidAuto();
                        return true;
                    } else if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        resumeAndroidAuto();
                        return true;
                    } else if (keycode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
                        stopAndroidAuto();
                        return true;
                    }
                }
            }

            // This is reached for other key codes, up events, missing key events or other intents;
            // false signals that the event was not consumed.
            return false;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // The session must exist before any client connects, because setupMediaSession also
        // publishes the token that browser clients bind to.
        setupMediaSession();
    }

    private void setupMediaSession() {
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(),
                MediaButtonIntentReceiver.class.getName());

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0,
                mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The session lives on the application object, so a later instance of this service reuses
        // it instead of creating a second session; only the first instance to run creates and
        // stores it.
        if (BrandedApplication.getContext().getmSession() == null) {
            mSession = new MediaSessionCompat(this, "tsm media session");

            BrandedApplication.getContext().setmSession(mSession);
        } else {
            mSession = BrandedApplication.getContext().getmSession();
        }

        // The controller is built from the same token, so it targets this session.
        mController = new MediaControllerCompat(this, mSession.getSessionToken());
        // Handle media buttons and transport controls
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The session must be active for media buttons and transport controls to be routed to it.
        mSession.setActive(true);
        // Publish the session token to browser clients
        mSessionToken = mSession.getSessionToken();
        setSessionToken(mSessionToken);

        // The callback is attached last, after the session is active and its token is published; a
        // reused session gets this instance's callback, which replaces whatever was set before.
        mSession.setCallback(mMediaSessionCallback);
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root id with no extras, regardless of package or uid; the
        // tree below it is built in onLoadChildren.
        return new MediaBrowserServiceCompat.BrowserRoot(ROOT_MEDIA_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // A Realm is opened on every call; each branch either closes it before sending a result or
        // passes it on to a helper together with the result.
        List<MediaBrowserCompat.MediaItem> mediaItemList = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        // Radiopup mode shows a station tree of A-Z markets, genres and favorites; otherwise the
        // tree holds a live-stream item plus an optional podcasts folder.
        if (Utility.isRadiopup()) {
            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(MARKETS_MEDIA_ID);
                descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                descriptionBuilder.setTitle("Browse A-Z");

                // All three root entries are FLAG_BROWSABLE, so selecting one calls onLoadChildren
                // again with its media id.
                mediaItemList.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(GENRES_MEDIA_ID);
                descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                descriptionBuilder.setTitle("Genres");

                mediaItemList.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(FAVORITES_MEDIA_ID);
                descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                descriptionBuilder.setTitle("Favorites");

                mediaItemList.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

                realm.close();
                result.sendResult(mediaItemList);
            } else if (parentId.equals(MARKETS_MEDIA_ID)) {
                // These helpers do not receive the Realm, so it is closed first.
                realm.close();
                StationManager.generateAndroidAutoMarketItems(result, mediaItemList);
            } else if (parentId.equals(GENRES_MEDIA_ID)) {
                realm.close();
                StationManager.generateAndroidAutoGenreItems(result, mediaItemList);
            } else if (parentId.equals(FAVORITES_MEDIA_ID)) {
                // Favorites and every unmatched parent id go to the same station helper, which
                // receives the parentId and the still-open Realm.
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItemList, this);
            } else {
                StationManager.generateAndroidAutoStationItems(result, realm, parentId, mediaItemList, this);
            }
        } else {
            // Playlists are queried on every non-Radiopup call and sorted by title ascending; the
            // root uses the count, and the podcasts node passes the results on.
            RealmResults<PodcastPlaylist> realmResults = realm.where(PodcastPlaylist.class).findAll().sort("title", Sort.ASCENDING);

            if (parentId.equals(ROOT_MEDIA_ID)) {
                MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
                descriptionBuilder.setMediaId(LISTEN_LIVE_MEDIA_ID);
                descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_listen_live));
                descriptionBuilder.setTitle("Listen Live");

                // Listen Live is FLAG_PLAYABLE rather than browsable, so selecting it reaches
                // onPlayFromMediaId with LISTEN_LIVE_MEDIA_ID instead of loading children.
                mediaItemList.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));

                // The Podcasts folder appears only when at least one playlist is stored; with zero
                // playlists the root has just the Listen Live item.
                if (realmResults.size() > 0) {
                    descriptionBuilder = new MediaDescriptionCompat.Builder();
                    descriptionBuilder.setMediaId(PODCASTS_MEDIA_ID);
                    descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.android_auto_podcasts));
                    descriptionBuilder.setTitle("Podcasts");

                    mediaItemList.add(new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
                }

                realm.close();
                result.sendResult(mediaItemList);
            } else if (parentId.equals(PODCASTS_MEDIA_ID)) {
                PodcastService.generateAndroidAutoPlaylistItems(result, realm, realmResults, mediaItemList, this);
            } else {
                // Any other parent id goes to the podcast items helper along with the open Realm.
                PodcastService.generateAndroidAutoPodcastItems(result, realm, parentId, mediaItemList, this);
            }
        }
    }

    /**
     * Starts playback for an id chosen in the browse tree. The action sent depends on the mode
     * and, outside Radiopup mode, on whether the id is the live stream or a stored podcast.
     */
    private void playAndroidAuto(String mediaId) {
        if (Utility.isRadiopup()) {
            // The media id is stored through StationManager before StreamService is told to play.
            StationManager.saveStreamUrl(mediaId);

            Intent streamIntent = new Intent(this, StreamService.class);
            streamIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, streamIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mediaId.equals(LISTEN_LIVE_MEDIA_ID)) {
                System.out.println("SHOULD PLAY LISTEN LIVE");
                Intent streamIntent = new Intent(this, StreamService.class);
                streamIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_PLAY");
                try {
                    ContextCompat.startForegroundService(this, streamIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Realm realm = Realm.getDefaultInstance();
                // The media id is looked up as a podcastId; if no podcast matches, nothing is
                // started and the Realm is simply closed.
                Podcast podcast = realm.where(Podcast.class).equalTo("podcastId", mediaId).findFirst();
                if (podcast != null) {
                    BrandedApplication.getContext().setSelectedPodcastURL(podcast.getPodcastURL());

                    // After the URL is stored, the service is started only if the application then
                    // reports a selected podcast; ACTION_PLAYER_PLAY_REMOTE is used here, rather
                    // than the plain play action used in resumeAndroidAuto.
                    if (BrandedApplication.getContext().getSelectedPodcast() != null) {
                        System.out.println("SHOULD PLAY PODCAST");

                        Intent podIntent = new Intent(this, PodcastService.class);
                        podIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_PLAY_REMOTE");
                        try {
                            ContextCompat.startForegroundService(this, podIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                realm.close();
            }
        }
    }

    /**
     * Resumes without checking the playing flag: the podcast player gets ACTION_PLAYER_PLAY when
     * it is current, and every other player type falls through to StreamService.
     */
    private void resumeAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            Intent podIntent = new Intent(this, PodcastService.class);
            podIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, podIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Intent streamIntent = new Intent(this, StreamService.class);
            streamIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_PLAY");
            try {
                ContextCompat.startForegroundService(this, streamIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends a stop only when the current player is actually playing; player types other than
     * PODCASTS and LISTENLIVE send nothing.
     */
    private void stopAndroidAuto() {
        if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.PODCASTS) {
            // For example, if the podcast player is current but paused, isPodcastPlaying is false,
            // so no intent is sent.
            if (BrandedApplication.getContext().isPodcastPlaying()) {
                Intent podIntent = new Intent(this, PodcastService.class);
                podIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_STOP");
                try {
                    ContextCompat.startForegroundService(this, podIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (BrandedApplication.getContext().getCurrentPlayer() == BrandedApplication.PlayerType.LISTENLIVE) {
            if (BrandedApplication.getContext().isPlaying()) {
                Intent streamIntent = new Intent(this, StreamService.class);
                streamIntent.setAction("com.quarotor.king1019.ACTION_PLAYER_STOP");
                try {
                    ContextCompat.startForegroundService(this, streamIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Publishes a playback state on mSession, so setupMediaSession must have run first; the
     * position is fixed at 0 and the speed at 1.0.
     */
    protected void toggleMediaPlaybackState(boolean isPlaying) {
        PlaybackStateCompat state;
        // When playing, only ACTION_PAUSE is advertised with STATE_PLAYING; when not playing, only
        // ACTION_PLAY is advertised with STATE_STOPPED, not STATE_PAUSED.
        if (isPlaying) {
            state = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PAUSE)
                    .setState(PlaybackStateCompat.STATE_PLAYING,
                            0L,
                            1.0f
                    )
                    .build();
        } else {
            state = new PlaybackStateCompat.Builder()
                    .setActions(
                            PlaybackStateCompat.ACTION_PLAY)
                    .setState(PlaybackStateCompat.STATE_STOPPED,
                            0L,
                            1.0f
                    )
                    .build();
        }

        mSession.setPlaybackState(state);
    }

    /**
     * Handles media button broadcasts by reading the key event and printing its action; the event
     * is kept in a field and replaced on each broadcast.
     */
    public class MediaButtonIntentReceiver extends BroadcastReceiver {

        private KeyEvent event;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                return;
            }
            this.event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT); // get the event
            if (event == null) { // if it's not there ignore and leave
                return;
            }
            try {
                int action = event.getAction(); // get action
                System.out.println(action);
            } catch (Exception e) {
            }
            // abortBroadcast ends delivery of an ordered broadcast to lower-priority receivers.
            abortBroadcast(); // stop further delivery of this broadcast
        }
    }
}
