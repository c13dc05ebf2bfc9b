/*
 * Starts one of four built-in actions chosen by a numeric code stored in the shortcut's value.
 * startOthers parses that value and dispatches to a start method that passes its own code to
 * IntentUtil.getOthersIntent. Each start method returns true only when the launch did not throw;
 * otherwise it collapses the panel and toasts the shortcut's name. The stored shortcut is never
 * cleared here.
 */
package com.ralvelia.bunny.tilemedia.tile_action.shortcut;

import android.content.Context;
import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutItem;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;

class Others {
    private final String TAG = "Others";
    /**
     * These codes are matched against the parsed shortcut value and passed unchanged to
     * IntentUtil.getOthersIntent.
     */
    private final int OTHERS_CAMERA = 0;
    private final int OTHERS_VIDEO = 1;
    private final int OTHERS_SCREENSHOT = 2;
    private final int OTHERS_CM = 3;

    boolean startOthers(TileService tileService, ShortcutItem customTileItem){
        boolean isSuccess = false;

        // A value that is not an integer throws NumberFormatException out of this method. An
        // integer outside 0 to 3 matches no case and returns false without a toast.
        switch (Integer.parseInt(customTileItem.getValue())){
            case OTHERS_CAMERA:
                isSuccess = startCamera(tileService, customTileItem);
                break;
            case OTHERS_VIDEO:
                isSuccess = startVideo(tileService, customTileItem);
                break;
            case OTHERS_SCREENSHOT:
                isSuccess = startScreenshot(tileService, customTileItem);
                break;
            case OTHERS_CM:
                isSuccess = startCM(tileService, customTileItem);
                break;
        }

        return isSuccess;
    }

    private boolean startCamera(TileService tileService, ShortcutItem customTileItem){
        boolean isSuccess = false;
        try {
            tileService.startActivityAndCollapse(IntentUtil.getOthersIntent(tileService.getApplicationContext(), OTHERS_CAMERA));
            isSuccess = true;
        } catch (Exception e){
            showErrorToast(tileService.getApplicationContext(), customTileItem);
        }

        return isSuccess;
    }

    private boolean startVideo(TileService tileService, ShortcutItem customTileItem){
        // Starts at true and is cleared in the catch, which gives the same result as the other
        // start methods.
        boolean isSuccess = true;
        try {
            tileService.startActivityAndCollapse(IntentUtil.getOthersIntent(tileService.getApplicationContext(), OTHERS_VIDEO));
        } catch (Exception e){
            isSuccess = false;
            showErrorToast(tileService.getApplicationContext(), customTileItem);
        }

        return isSuccess;
    }

    private boolean startScreenshot(TileService tileService, ShortcutItem customTileItem){
        boolean isSuccess = false;
        try {
            tileService.startActivityAndCollapse(IntentUtil.getOthersIntent(tileService.getApplicationContext(), OTHERS_SCREENSHOT));
            isSuccess = true;
        } catch (Exception e){
            showErrorToast(tileService.getApplicationContext(), customTileItem);
        }

        return isSuccess;
    }

    private boolean startCM(TileService tileService, ShortcutItem customTileItem){
        boolean isSuccess = false;
        try {
            tileService.startActivityAndCollapse(IntentUtil.getOthersIntent(tileService.getApplicationContext(), OTHERS_CM));
            isSuccess = true;
        } catch (Exception e){
            showErrorToast(tileService.getApplicationContext(), customTileItem);
        }

        return isSuccess;
    }

    /**
     * Both steps are best effort: a failed collapse broadcast still lets the toast run, and a
     * failed toast is swallowed.
     */
    private void showErrorToast(Context context, ShortcutItem customTileItem){
        try {
            context.sendBroadcast(IntentUtil.getCollapseIntent());
        } catch (Exception e){
        } finally {
            try {
                ToastUtil.showToast(context, customTileItem.getName(), ToastUtil.ERROR_OPEN);
            } catch (Exception e){
            }
        }
    }
}
