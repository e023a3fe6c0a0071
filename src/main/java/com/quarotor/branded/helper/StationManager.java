/*
 * Builds the station-directory entries of the car catalogue from the stations stored in Realm, and
 * keeps the stream URL of the chosen station in shared preferences. A folder's name is both its
 * media id and its title, so choosing a folder comes back as the parentId of
 * generateAndroidAutoStationItems, which matches it against market and genre. saveStreamUrl and
 * getSavedStreamUrl share the "streamUrl" key of the "stations" file.
 */
package com.quarotor.branded.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import androidx.media.MediaBrowserServiceCompat.Result;

import com.quarotor.branded.BrandedApplication;
import com.quarotor.branded.R;
import com.quarotor.branded.model.Station;
import com.quarotor.branded.service.AndroidAutoService;

import io.realm.Realm;
import io.realm.Sort;

import java.util.List;
import java.util.TreeSet;
import java.util.function.Function;

/** The station directory's car catalogue, and the stream URL of the station chosen last. */
public class StationManager {

    public static void generateAndroidAutoMarketItems(Result<List<MediaItem>> result, List<MediaItem> mediaItemList) {
        generateAndroidAutoFolderItems(result, mediaItemList, Station::getMarket);
    }

    public static void generateAndroidAutoGenreItems(Result<List<MediaItem>> result, List<MediaItem> mediaItemList) {
        generateAndroidAutoFolderItems(result, mediaItemList, Station::getGenre);
    }

    /** One browsable item per distinct market or genre of the stored stations, A-Z. */
    private static void generateAndroidAutoFolderItems(Result<List<MediaItem>> result, List<MediaItem> mediaItemList, Function<Station, String> folder) {
        // A TreeSet drops repeats and sorts by String order: markets Boston, Austin, Austin give
        // Austin, Boston, and uppercase sorts before lowercase.
        TreeSet<String> names = new TreeSet<>();
        Realm realm = Realm.getDefaultInstance();
        for (Station station : realm.where(Station.class).findAll()) {
            names.add(folder.apply(station));
        }
        // Only plain strings were kept, so they stay usable after the realm is closed.
        realm.close();

        for (String name : names) {
            mediaItemList.add(Utility.createMediaItem(BrandedApplication.getContext(), name, name, R.drawable.android_auto_listen_live, MediaItem.FLAG_BROWSABLE));
        }
        result.sendResult(mediaItemList);
    }

    /** The favorite stations for FAVORITES_MEDIA_ID, else the stations of that market or genre, A-Z. */
    public static void generateAndroidAutoStationItems(Result<List<MediaItem>> result, Realm realm, String parentId, List<MediaItem> mediaItemList, Context context) {
        boolean favorites = parentId.equals(AndroidAutoService.FAVORITES_MEDIA_ID);
        for (Station station : realm.where(Station.class).findAll().sort("name", Sort.ASCENDING)) {
            // The ternary binds looser than ||, so for favorites only isFavorite counts; otherwise
            // a station matches when its market or its genre equals parentId, e.g. "Rock" yields
            // Classic Rock and Rock 101 in name order.
            if (favorites ? station.isFavorite() : parentId.equals(station.getMarket()) || parentId.equals(station.getGenre())) {
                mediaItemList.add(Utility.createMediaItem(context, station.getStationId(), station.getName(), R.drawable.android_auto_listen_live, MediaItem.FLAG_PLAYABLE));
            }
        }
        // Closes the realm it was given, so the caller must not use it afterwards.
        realm.close();
        result.sendResult(mediaItemList);
    }

    /** Saves the stream URL of the station with this id as the one StreamService plays next. */
    public static void saveStreamUrl(String mediaId) {
        Realm realm = Realm.getDefaultInstance();
        Station station = realm.where(Station.class).equalTo("stationId", mediaId).findFirst();
        // An unknown id keeps whatever URL was saved before.
        if (station != null) {
            preferences().edit().putString("streamUrl", station.getStreamURL()).apply();
        }
        realm.close();
    }

    public static String getSavedStreamUrl() {
        // Null until a station has been saved.
        return preferences().getString("streamUrl", null);
    }

    private static SharedPreferences preferences() {
        return BrandedApplication.getContext().getSharedPreferences("stations", Context.MODE_PRIVATE);
    }
}
