/*
 * Small helpers for the car integration: detecting car UI mode, telling the station-directory
 * build from the others, and building MediaItems for the car catalogue.
 */
package com.quarotor.branded.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import com.quarotor.branded.BrandedApplication;

public class Utility {

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Reads the mode on each call, so it follows the device into and out of car mode.
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR;
    }

    /** True in the station-directory build, whose application package name contains "radiopup". */
    public static boolean isRadiopup() {
        return BrandedApplication.getContext().getPackageName().contains("radiopup");
    }

    /** One car catalogue item with its icon. */
    public static MediaBrowserCompat.MediaItem createMediaItem(Context context, String mediaId, String title, int iconRes, int flags) {
        MediaDescriptionCompat.Builder descriptionBuilder = new MediaDescriptionCompat.Builder();
        descriptionBuilder.setMediaId(mediaId);
        // The icon is decoded from resources on every call, so a list decodes it once per item.
        descriptionBuilder.setIconBitmap(BitmapFactory.decodeResource(context.getResources(), iconRes));
        descriptionBuilder.setTitle(title);
        return new MediaBrowserCompat.MediaItem(descriptionBuilder.build(), flags);
    }
}
