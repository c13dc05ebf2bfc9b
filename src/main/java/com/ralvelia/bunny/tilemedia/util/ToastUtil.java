/*
 * Shows short messages to the user in several ways. sendToast broadcasts the text and a type so a
 * receiver can show it. showToast displays a Toast directly. showImageToast adds an icon and a
 * position, and getSnackbar returns a recoloured Snackbar. Int overloads resolve a string resource
 * and then delegate to the String versions.
 */
package com.ralvelia.bunny.tilemedia.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvelia.bunny.tilemedia.R;

public class ToastUtil {

    /**
     * The type shared by sendToast's TOAST_TYPE extra and showToast's type switch. It is the only
     * type showToast renders.
     */
    public static final int ERROR_OPEN = 1;

    public static void sendToast(Context context, int error, int messageId){
        sendToast(context, error, context.getResources().getString(messageId));
    }

    /**
     * Broadcasts rather than shows, so it works from contexts with no UI; a receiver for
     * "ralvelia.bunny.TOAST" must read TOAST_TYPE and TOAST_TEXT.
     */
    public static void sendToast(Context context, int error, String message){
        Intent toastIntent = new Intent("ralvelia.bunny.TOAST");
        Bundle bundle = new Bundle();
        bundle.putInt("TOAST_TYPE", error);
        bundle.putString("TOAST_TEXT", message);
        toastIntent.putExtras(bundle);
        context.sendBroadcast(toastIntent);
    }

    public static void showToast(Context context, int messageId){
        Toast.makeText(context, messageId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int message, int type){
        showToast(context, context.getString(message), type);
    }

    /**
     * Only ERROR_OPEN shows anything: the failure text followed by the message in brackets, e.g.
     * "<failure text> (Camera)". Any other type is dropped with no toast.
     */
    public static void showToast(Context context, String message, int type){
        switch (type){
            case ERROR_OPEN:
                Toast.makeText(context, context.getString(R.string.message_failure)+" ("+message+")", Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    /**
     * Icon 0 picks the volume preset drawable, 1 the other bundled icon, and any other value the
     * info icon. Each icon is tinted white.
     */
    public static void showImageToast(Context context, int icon, String message, int[] gravity){
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        try{
            View toastLayout = View.inflate(context, R.layout.toast_icon, null);

            Drawable iconDrawable;
            switch (icon){
                case 0:
                    iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_volume_preset_white_24dp);
                    break;
                case 1:
                    iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_cyanogenmod_black_24dp);
                    break;
                default:
                    iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_info_outline_white_24dp);
                    break;
            }
            // Tinting happens inside the try, so a missing drawable or layout view falls into the
            // catch.
            iconDrawable.setTint(Color.WHITE);
            ((ImageView)toastLayout.findViewById(R.id.imageViewToast)).setImageDrawable(iconDrawable);
            ((TextView)toastLayout.findViewById(R.id.textViewToast)).setText(message);

            toast.setView(toastLayout);
        } catch (Exception e){
            // If building the custom layout fails, a fresh plain text toast replaces the partly
            // built one, and the gravity is still applied below.
            toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        }
        // All gravity entries are ORed into one value, e.g. {Gravity.TOP,
        // Gravity.CENTER_HORIZONTAL}. A null or empty array keeps the system's default position.
        // Offsets are always zero.
        if((gravity!=null)&&(gravity.length > 0)){
            int gravityFinal = gravity[0];
            for(int i=1; i < gravity.length; i++){
                gravityFinal |= gravity[i];
            }
            toast.setGravity(gravityFinal, 0, 0);
        }
        toast.show();
    }

    public static Snackbar getSnackbar(Context context, View view, int message, int duration){
        return getSnackbar(context, view, context.getString(message), duration);
    }

    /**
     * The Snackbar is returned without being shown, so the caller must call show() and may add
     * actions first.
     */
    public static Snackbar getSnackbar(Context context, View view, String message, int duration){
        Snackbar snackbar =  Snackbar.make(view, message, duration);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        // The text view is found by the support design library's own snackbar_text id, then made
        // white to contrast with the dark primary background.
        TextView snackTextView = ((TextView)snackbar.getView().findViewById(android.support.design.R.id.snackbar_text));
        snackTextView.setTextColor(Color.WHITE);
        return snackbar;
    }

}
