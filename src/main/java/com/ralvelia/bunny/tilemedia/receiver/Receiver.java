/*
 * Handles two broadcast actions. After an app update it resets a stored count preference to 0. For
 * the custom toast action it shows a plain or image toast built from the intent extras. Null
 * intents, null actions and other actions are ignored, and all failures are swallowed.
 */
package com.ralvelia.bunny.tilemedia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;

import com.ralvelia.bunny.tilemedia.util.ToastUtil;
import com.ralvelia.bunny.tilemedia.util.data.PreferenceUtil;

public class Receiver extends BroadcastReceiver {

    // Tag

    private final String TAG = "Receiver";

    // Override Method

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both checks are needed because switching on a null String throws NullPointerException.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {
                // Sent to this package after it is updated; a disk error while clearing the count
                // is ignored.
                case Intent.ACTION_MY_PACKAGE_REPLACED:
                    // Update
                    try {
                        // Clear
                        PreferenceUtil.setPrefCount(context, 0);
                    } catch (Exception e) {
                        // Disk Error!
                    }
                    break;
                case "ralvelia.bunny.TOAST":
                    // Toast
                    try {
                        // TOAST_TYPE defaults to -1 when absent, which matches no case, so nothing
                        // shows; 0 gives a plain toast and 1 an image toast.
                        switch (intent.getIntExtra("TOAST_TYPE", -1)) {
                            case 0:
                                // A missing TOAST_TEXT extra shows nothing instead of an empty
                                // toast.
                                if (intent.getStringExtra("TOAST_TEXT") != null) {
                                    ToastUtil.showToast(context, intent.getStringExtra("TOAST_TEXT"));
                                }
                                break;
                            case 1:
                                if (intent.getStringExtra("TOAST_TEXT") != null) {
                                    // Passes 1 and a one-element gravity array holding CENTER to
                                    // the image toast.
                                    ToastUtil.showImageToast(context, 1, intent.getStringExtra("TOAST_TEXT"), new int[]{Gravity.CENTER});
                                }
                                break;
                        }
                    } catch (Exception e) {
                        // Failed Show Toast!
                    }
                    break;
            }
        }
    }

}
