/*
 * Static helpers over one private SharedPreferences file named PREF, which holds a launch counter,
 * a boolean flag and the favorite package name. Every access is wrapped in try/catch, so a failed
 * read falls back to 0, false or an empty string, and a failed write is dropped. Writes use apply,
 * which saves in the background while reads right after already see the new value.
 */
package com.ralvelia.bunny.tilemedia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PreferenceUtil {

    public static final String PREF = "PREF";
    public static final String PREF_COUNT = "COUNT";
    public static final String PREF_FLAG = "FLAG";
    public static final String PREF_FAVORITE = "FAVORITE";

    /**
     * This is not a pure query, because each call advances the stored counter. It is true only on
     * the call that returns 10.
     */
    public static boolean isShowDialog(Context context) {
        return getPreferencesCount(context) == 10;
    }

    private static int getPreferencesCount(Context context) {
        int count = 0;

        try {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            count = sp.getInt(PREF_COUNT, 0);

            SharedPreferences.Editor editor = sp.edit();

            // Example: a stored 9 becomes 10, is saved and is returned, so isShowDialog is true. A
            // stored 10 becomes 11. A stored value above 11 is reset to 0, but that call still
            // returns the old value.
            if (count <= 10) {
                count++;

                editor.putInt(PREF_COUNT, count);
                editor.apply();
            } else if (count > 11) {
                editor.putInt(PREF_COUNT, 0);
                editor.apply();
            }
        } catch (Exception e) {
            // Any failure reports 0, which never equals 10, so no dialog is shown.
            count = 0;
        }

        return count;
    }

    public static boolean getPreferencesFlag(Context context) {
        boolean result = false;

        try {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Returns false when the key is missing or the read fails.
            result = sp.getBoolean(PREF_FLAG, false);
        } catch (Exception e) {
        }

        return result;
    }

    public static void setPreferencesFlag(Context context, boolean flag) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putBoolean(PREF_FLAG, flag);
            editor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * With isName false this returns the stored package name. With isName true it resolves that
     * package to its app label through PackageManager.
     */
    public static String getPrefFavorite(Context context, boolean isName) {
        String result = "";
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            result = sp.getString(PREF_FAVORITE, "");

            if (isName) {
                // A package that is not installed makes getApplicationInfo throw. The catch turns
                // that into an empty string, so the tile shows its default label.
                ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(result, PackageManager.GET_META_DATA);
                result = applicationInfo != null ? applicationInfo.loadLabel(context.getPackageManager()).toString() : "";
            }
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    /**
     * Callers clear the favorite by storing an empty string.
     */
    public static void setPrefFavorite(Context context, String favoritePackage) {
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            editor.putString(PREF_FAVORITE, favoritePackage);
            editor.apply();
        } catch (Exception e) {
        }
    }

}
