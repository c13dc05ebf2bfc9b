/*
 * Holds app-wide constants: a dialog count, a notification id, Settings package, class and action
 * strings for opening system screens, and delay values in milliseconds where posted to a Handler.
 */
package com.ralvelia.bunny.tilemedia.constant;

public class Constants {

    // Size

    public static final int DIALOG_MAX_COUNT = 14;

    // Id

    public static final int NOTIFICATION_SCREENSHOT = 45265;

    // Command

    public static final String SETTINGS_TETHER = "com.android.settings.TetherSettings";
    public static final String SETTINGS = "com.android.settings";
    /**
     * Unlike the two entries above, this is an intent action string, not a package or class name.
     */
    public static final String SETTINGS_BATTERY = "android.intent.action.POWER_USAGE_SUMMARY";

    // Delay

    public static final int DELAY_START = 400;

    public static final int DELAY_VOLUME = 10;

}
