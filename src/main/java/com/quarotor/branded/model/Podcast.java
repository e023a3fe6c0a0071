/*
 * A stored podcast episode: podcastId serves as its car media id, podcastURL is what the player
 * streams and what BrandedApplication looks it up by, and playlistId ties it to a PodcastPlaylist.
 */
package com.quarotor.branded.model;

import io.realm.RealmObject;

public class Podcast extends RealmObject {
    private String podcastId;
    private String title;
    private String podcastURL;
    private String playlistId;

    public Podcast() {
    }

    public Podcast(String podcastId, String title, String podcastURL, String playlistId) {
        this.podcastId = podcastId;
        this.title = title;
        this.podcastURL = podcastURL;
        this.playlistId = playlistId;
    }

    public String getPodcastId() {
        return podcastId;
    }

    public String getTitle() {
        return title;
    }

    public String getPodcastURL() {
        return podcastURL;
    }

    public String getPlaylistId() {
        return playlistId;
    }
}
