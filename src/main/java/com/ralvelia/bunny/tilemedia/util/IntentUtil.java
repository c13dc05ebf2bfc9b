/*
 * Builds the intents this app starts: its own activities with a type extra, other apps by package,
 * settings screens, web bookmarks, and camera or screenshot actions. It also looks up a settings
 * screen's display label. Most builders add FLAG_ACTIVITY_NEW_TASK so the intent can be started
 * from a context that isn't an activity. The bookmark and others builders return null for input
 * they don't accept.
 */
package com.ralvelia.bunny.tilemedia.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;

import com.ralvelia.bunny.tilemedia._info.InfoActivity;
import com.ralvelia.bunny.tilemedia.activity.BaseActivity;
import com.ralvelia.bunny.tilemedia.activity.TransparentActivity;
import com.ralvelia.bunny.tilemedia.constant.Constants;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.activity.ScreenshotActivity;

public class IntentUtil {

    public static Intent getCollapseIntent() {
        return new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    }

    public static Intent getNotificationPermissionIntent() {
        return new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
    }

    public static Intent getInfoIntent(Context context, int type) {
        Intent intent = new Intent(context, InfoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The type is sent under the key TYPE_INFO, while getBaseActivityIntent uses TYPE in a
        // bundle, so each receiving activity must read its matching key.
        intent.putExtra("TYPE_INFO", type);
        return (intent);
    }

    public static Intent getBaseActivityIntent(Context context, int type) {
        Intent intent;
        Bundle bundle;
        intent = new Intent(context, BaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bundle = new Bundle();
        bundle.putInt("TYPE", type);
        intent.putExtras(bundle);
        return (intent);
    }

    public static Intent getAppsIntent(Context context, String appsPackage) {
        // getLaunchIntentForPackage returns null when the package has no launchable activity, so
        // appsPackage must name an installed, launchable app.
        Intent appsIntent = context.getPackageManager()
                .getLaunchIntentForPackage(appsPackage);
        // setFlags replaces any flags the launch intent already carried with NEW_TASK alone.
        appsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return (appsIntent);
    }

    public static Intent getSettingsIntent(String settingsPackage) {
        Intent settingsIntent;
        // Tethering is addressed by an explicit class name inside the Constants.SETTINGS package;
        // any other value is used as an intent action, e.g. android.settings.WIFI_SETTINGS.
        if (settingsPackage.equals(Constants.SETTINGS_TETHER)) {
            settingsIntent = new Intent();
            settingsIntent.setClassName(Constants.SETTINGS,
                    Constants.SETTINGS_TETHER);
        } else
            settingsIntent = new Intent(settingsPackage);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return (settingsIntent);
    }

    /**
     * Resolves the same target as getSettingsIntent and loads that activity's label. The string
     * must resolve to an installed activity, and an empty tethering label falls back to
     * "Tethering".
     */
    public static String getSettingsLabel(Context context, String settingsPackage) {
        String label;
        if (settingsPackage.equals(Constants.SETTINGS_TETHER)) {
            Intent settingsIntent = new Intent();
            settingsIntent.setClassName(Constants.SETTINGS,
                    Constants.SETTINGS_TETHER);
            label = settingsIntent.resolveActivityInfo(
                    context.getPackageManager(), PackageManager.GET_META_DATA)
                    .loadLabel(context.getPackageManager()).toString();
            if (label.equals(""))
                label = "Tethering";
        } else {
            Intent settingsIntent = new Intent(settingsPackage);
            label = settingsIntent.resolveActivityInfo(
                    context.getPackageManager(), PackageManager.GET_META_DATA)
                    .loadLabel(context.getPackageManager()).toString();
        }
        return (label);
    }

    public static Intent getBookmarksIntent(String bookmarksURL) {
        // Spaces are stripped everywhere in the string before the scheme check, so a pasted link
        // with stray spaces still parses.
        if (bookmarksURL.contains(" "))
            bookmarksURL = bookmarksURL.replace(" ", "");

        // Only web links are allowed; a missing scheme defaults to http
        if (bookmarksURL.contains("://")) {
            if (!bookmarksURL.startsWith("http://")
                    && !bookmarksURL.startsWith("https://"))
                return null;
        } else
            bookmarksURL = "http://" + bookmarksURL;

        Intent webLink = new Intent(Intent.ACTION_VIEW);
        webLink.setData(Uri.parse(bookmarksURL));
        webLink.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return (webLink);
    }

    /**
     * Type 0 opens the still camera and 1 the video camera; 2 is the screenshot activity with TYPE
     * 0 and 3 the transparent activity with TYPE 1. Any other type returns null.
     */
    public static Intent getOthersIntent(Context context, int type) {
        Intent intent = null;
        switch (type) {
            case 0:
                intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 1:
                intent = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            case 2:
                Bundle bundle = new Bundle();
                bundle.putInt("TYPE", 0);
                intent = new Intent(context, ScreenshotActivity.class);
                // CLEAR_TASK together with NEW_TASK starts the screenshot activity in a freshly
                // cleared task, and NO_ANIMATION suppresses the transition.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtras(bundle);
                break;
            case 3:
                // This case adds no flags, unlike the other three.
                intent = new Intent(context, TransparentActivity.class);
                bundle = new Bundle();
                bundle.putInt("TYPE", 1);
                intent.putExtras(bundle);
                break;
        }
        return (intent);
    }
}
