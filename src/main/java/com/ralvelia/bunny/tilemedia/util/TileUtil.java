/*
 * Turns a tile kind plus an integer mode, or a saved ShortcutItem, into the label and Icon shown
 * for that tile. All methods are static and hold no state. getCustomIcon chooses among bundled
 * drawables by the shortcut's mode and value. For app shortcuts with no chosen icon, it calls
 * textToBitmap to draw the first letter of a name as the icon.
 */
package com.ralvelia.bunny.tilemedia.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.support.annotation.ColorInt;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile.Tile;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.AppsConstant;
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;

import java.util.Locale;

public class TileUtil {

    /**
     * Only VOLUME_TOGGLE has labels: mode 0 is vibrate, 1 is silent, 2 is normal, and any other
     * mode gives the generic sound label. Every other tile gets an empty string.
     */
    public static String getLabel(Context context, Tile tile, int mode){
        String label;
        switch(tile){
            case VOLUME_TOGGLE:
            {
                if (mode==0) label = context.getResources().getString(R.string.sound_vibrate);
                else if (mode==1) label = context.getResources().getString(R.string.sound_silent);
                else if (mode==2) label = context.getResources().getString(R.string.sound_normal);
                else label = context.getResources().getString(R.string.label_sound);
            }
            break;
            default:
                label = "";
        }
        return label;
    }

    public static String getCustomLabel(Context context, ShortcutItem customTileItem){
        String label;
        // A null item means no shortcut has been set, so the generic custom label is used.
        if(customTileItem==null) label =context.getString(R.string.label_custom);
        else label = customTileItem.getName();
        return label;
    }

    /**
     * Returns null for tiles not listed below, and for VOLUME_TOGGLE when the mode is outside 0 to
     * 2, so callers must handle a null Icon.
     */
    public static Icon getIcon(Context context, Tile tile, int mode){
        Icon icon = null;
        switch(tile){
            case VOLUME_TOGGLE:
                if (mode==0) icon = Icon.createWithResource(context, R.drawable.ic_vibration_white_24dp);
                else if (mode==1) icon = Icon.createWithResource(context, R.drawable.ic_volume_off_white_24dp);
                else if (mode==2) icon = Icon.createWithResource(context, R.drawable.ic_volume_up_white_24dp);
                break;
            case DEVICE_SYNC:
                // Only mode 1 counts as on here. Every other value, including 2 or negatives,
                // shows the off icon.
                if (mode==1) icon = Icon.createWithResource(context, R.drawable.ic_sync_white_24dp);
                else icon = Icon.createWithResource(context, R.drawable.ic_sync_disabled_white_24dp);
                break;
            case DEVICE_AUTO_BRIGHTNESS:
                if (mode==1) icon = Icon.createWithResource(context, R.drawable.ic_brightness_auto_white_24dp);
                else icon = Icon.createWithResource(context, R.drawable.ic_brightness_auto_off_white_24dp);
                break;
        }
        return icon;
    }

    public static Icon getCustomIcon(Context context, ShortcutItem customTileItem, @ColorInt int color){
        Icon icon;
        if (customTileItem==null){
            icon = Icon.createWithResource(context, R.drawable.ic_launch_white_24dp);
        } else {
            // An empty icon string means no drawable was picked, so the icon is derived from the
            // mode. A non-empty string is looked up by name further down.
            if(customTileItem.getIcon().equals("")){
                switch(customTileItem.getMode()){
                    case 0:
                        // Mode 0 is an app shortcut. The special ALL_APPS value gets the drawer
                        // icon instead of a letter.
                        if(customTileItem.getValue().equals(AppsConstant.ALL_APPS)){
                            icon = Icon.createWithResource(context, R.drawable.ic_drawer_black_24dp);
                        } else {
                            // Both branches first try the installed app's label. The stored name
                            // only matters as the fallback when the package lookup throws.
                            if(customTileItem.getName().equals("")){
                                try {
                                    String label = context.getPackageManager().getApplicationInfo(customTileItem.getValue(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()).toString();
                                    icon = Icon.createWithBitmap(textToBitmap(label, color));
                                } catch (Exception e){
                                    // Fallback takes the text after the last dot of the package
                                    // value, e.g. "com.example.music" gives "music", drawn as "M".
                                    // With no dot, lastIndexOf is -1, so the whole value is used.
                                    String label = customTileItem.getValue().substring(customTileItem.getValue().lastIndexOf(".") + 1);
                                    icon = Icon.createWithBitmap(textToBitmap(label, color));
                                }
                            } else {
                                try {
                                    String label = context.getPackageManager().getApplicationInfo(customTileItem.getValue(), PackageManager.GET_META_DATA).loadLabel(context.getPackageManager()).toString();
                                    icon = Icon.createWithBitmap(textToBitmap(label, color));
                                } catch (Exception e){
                                    icon = Icon.createWithBitmap(textToBitmap(customTileItem.getName(), color));
                                }
                            }
                        }
                        break;
                    case 1:
                        icon = Icon.createWithResource(context, R.drawable.ic_settings_shortcut_black_24dp);
                        break;
                    case 2:
                        icon = Icon.createWithResource(context, R.drawable.ic_link_black_24dp);
                        break;
                    case 3:
                        // For mode 3 the value holds a number that picks the icon. 0 to 3 map to
                        // the icons below, and any other number gets the launch icon.
                        switch(Integer.parseInt(customTileItem.getValue())){
                            case 0:
                                icon = Icon.createWithResource(context, R.drawable.ic_photo_camera_black_24dp);
                                break;
                            case 1:
                                icon = Icon.createWithResource(context, R.drawable.ic_videocam_black_24dp);
                                break;
                            case 2:
                                icon = Icon.createWithResource(context, R.drawable.ic_wallpaper_black_24dp);
                                break;
                            case 3:
                                icon = Icon.createWithResource(context, R.drawable.ic_cyanogenmod_black_24dp);
                                break;
                            default:
                                icon = Icon.createWithResource(context, R.drawable.ic_launch_white_24dp);
                        }
                        break;
                    case 4:
                        icon = Icon.createWithResource(context, R.drawable.ic_shortcuts_black_24dp);
                        break;
                    default:
                        icon = Icon.createWithResource(context, R.drawable.ic_launch_white_24dp);
                }
            } else {
                // Resolves the stored icon name as a drawable resource of this app's own package.
                icon = Icon.createWithResource(context, context.getResources().getIdentifier(customTileItem.getIcon(), "drawable", context.getPackageName()));
            }
        }
        return icon;
    }

    /**
     * Draws one capital letter, centred on a 144 by 144 ARGB_8888 bitmap in the given colour.
     */
    public static Bitmap textToBitmap(String text, @ColorInt int color){
        Bitmap textBitmap = null;
        // Callers passing this result to Icon.createWithBitmap get a null bitmap back in this
        // case.
        if ((text==null)||(text.equals(""))) return textBitmap; // Nothing to draw for null or empty text
        // Uses the default locale, so the letter's case follows the device language.
        text = text.toUpperCase(); // String to upper case
        int size = 144;
        // Only the first UTF-16 char is kept, so a character outside the BMP would be cut in half.
        text = text.substring(0, 1); // Get first char
        // Paint setup
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        // A text size of 120 leaves a 24 px margin inside the 144 px square.
        textPaint.setTextSize(size - 24);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextLocale(Locale.getDefault());
        // Draw text on bitmap
        textBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(textBitmap);
        int drawX = size/2;
        // The ascent is negative, so subtracting half of descent plus ascent moves the baseline
        // down until the glyph is centred vertically. E.g. with ascent -111 and descent 29, the
        // sum is -82, half is -41, and drawY is 72 + 41 = 113.
        int drawY = (int) ((drawX)-((textPaint.descent() + textPaint.ascent()) / 2));
        canvas.drawText(text, drawX, drawY, textPaint);
        return textBitmap;
    }

}
