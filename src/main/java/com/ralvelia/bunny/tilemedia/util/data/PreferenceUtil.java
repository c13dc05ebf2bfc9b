/*
 * Static helpers read and write two preference stores: a private file named PREF and the app's
 * default shared preferences. The PREF file holds a call counter, a preset label and a dialog
 * position, while the default store holds three ringer-mode settings. isShowDialog combines the
 * purchase flag from DatabaseUtil with the counter and asks BillingUtil to load its list near the
 * threshold. Every method catches exceptions and falls back to a default value.
 */
package com.ralvelia.bunny.tilemedia.util.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.util.BillingUtil;

public class PreferenceUtil {

    private static final String TAG = "PreferenceUtil";
    private static final String PREF = "PREF";
    private static final String PREF_COUNT = "COUNT";
    private static final String PREF_PRESET = "PRESET";
    private static final String PREF_VOLUME_PRESET_DIALOG = "PRESET_DIALOG";

    /**
     * Once type 0 is purchased, this always returns false and leaves the counter alone. Otherwise
     * each call advances the counter, and the returned values cycle 0, 1, …, 14, 0. That makes the
     * result true on one call in fifteen.
     */
    public static boolean isShowDialog(Context context) {
        DatabaseUtil databaseUtil = new DatabaseUtil(context);
        if (!databaseUtil.getPurchased(0)) {
            int count = getPrefCount(context);
            // Loads the billing list on the calls that return 12, 13 and 0, which are the two
            // calls just before the dialog call and the one right after it. A failure here does
            // not affect the result.
            if (count == 0 || count == 13 || count == 12) {
                try {
                    BillingUtil billingUtil = new BillingUtil(context);
                    billingUtil.loadList();
                } catch (Exception ignore) { }
            }
            if (count >= 14) return true;
            else return false;
        } else return false;
    }
    /**
     * Returns the value stored before this call and writes back the next one. For example, a
     * stored 13 returns 13 and stores 14; a stored 14 returns 14 and stores 0. On an error it
     * resets the stored value to 0 and returns 0.
     */
    private static int getPrefCount(Context context) {
        int count = 0;
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            count = sharedPref.getInt(PREF_COUNT, 0);

            SharedPreferences.Editor editor = sharedPref.edit();
            if (count >= 14) {
                editor.putInt(PREF_COUNT, 0);
                editor.apply();
            } else {
                editor.putInt(PREF_COUNT, count+1);
                editor.apply();
            }
        } catch (Exception e) {
            try {
                SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(PREF_COUNT, 0);
                editor.apply();
            } catch (Exception ignore) { }
            count = 0;
        }
        return count;
    }
    /**
     * Writing 14 makes the next isShowDialog call for an unpurchased user return true.
     */
    public static void setPrefCount(Context context, int count) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PREF_COUNT, count);
            editor.apply();
        } catch (Exception e) { }
    }

    /**
     * Falls back to the label_volume_preset string when no value is stored, when the stored value
     * is empty, or on any error.
     */
    public static String getPrefPreset(Context context) {
        String preset = "";
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            preset = sharedPref.getString(PREF_PRESET, context.getResources().getString(R.string.label_volume_preset));
            if (preset.equals(""))
                preset = context.getResources().getString(R.string.label_volume_preset);
        } catch (Exception e) {
            preset = context.getResources().getString(R.string.label_volume_preset);
        }
        return preset;
    }
    public static void setPrefPreset(Context context, String preset) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PREF_PRESET, preset);
            editor.apply();
        } catch (Exception e) { }
    }
    /**
     * Returns 0 when nothing is stored or on error.
     */
    public static int getPrefVolumePresetDialog(Context context) {
        int position = 0;
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            position = sharedPref.getInt(PREF_VOLUME_PRESET_DIALOG, 0);
        } catch (Exception e) { position = 0; }
        return position;
    }
    public static void setPrefVolumePresetDialog(Context context, int item) {
        try {
            SharedPreferences sharedPref = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PREF_VOLUME_PRESET_DIALOG, item);
            editor.apply();
        } catch (Exception e) { }
    }

    /**
     * These three values are the only type or id values that getDefaultPreference and
     * setDefaultPreference handle; any other value reads as -1 and writes nothing.
     */
    public static final int DEFAULT_RINGER_MODE_TOGGLE = 0;
    public static final int DEFAULT_RINGER_MODE_VOLUME = 1;
    public static final int DEFAULT_RINGER_MODE_SILENT = 2;
    /**
     * The return type depends on the type argument: TOGGLE gives a String that defaults to "",
     * while VOLUME and SILENT give an Integer that defaults to -1. An unknown type or an error
     * gives the Integer -1, so callers must cast to match the type they asked for.
     */
    public static Object getDefaultPreference(Context context, int type) {
        Object object = -1;
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            switch (type) {
                case DEFAULT_RINGER_MODE_TOGGLE: object = sharedPref.getString("ringer_mode_toggle", ""); break;
                case DEFAULT_RINGER_MODE_VOLUME: object = sharedPref.getInt("ringer_mode_ring", -1); break;
                case DEFAULT_RINGER_MODE_SILENT: object = sharedPref.getInt("ringer_mode_silent", -1); break;
            }
        } catch (Exception ignore) { object = -1; }
        return object;
    }
    public static void setDefaultPreference(Context context, int id, Object object) {
        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPref.edit();
            switch (id) {
                case DEFAULT_RINGER_MODE_TOGGLE:
                    editor.putString("ringer_mode_toggle", String.valueOf(object));
                    editor.apply();
                    break;
                case DEFAULT_RINGER_MODE_VOLUME:
                    // The object's string form must parse as an int. Otherwise parseInt throws,
                    // the catch swallows it, and nothing is written.
                    editor.putInt("ringer_mode_ring", Integer.parseInt(String.valueOf(object)));
                    editor.apply();
                    break;
                case DEFAULT_RINGER_MODE_SILENT:
                    editor.putInt("ringer_mode_silent", Integer.parseInt(String.valueOf(object)));
                    editor.apply();
                    break;
            }
        } catch (Exception ignore) { }
    }

}
