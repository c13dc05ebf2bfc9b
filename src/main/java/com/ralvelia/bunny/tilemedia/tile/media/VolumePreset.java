/*
 * Quick Settings tile for volume presets. When presets are enabled and both the write-settings and
 * notification permissions are granted, a click opens a themed PresetDialog. If a permission is
 * missing, it launches PermissionActivity instead. When presets are disabled, it opens the main
 * screen at the volume-preset preference. The label shows the current preset name, and adding or
 * removing the tile clears that name.
 */
package com.ralvelia.bunny.tilemedia.tile.media;

import android.content.Intent;
import android.service.quicksettings.Tile;

import androidx.appcompat.view.ContextThemeWrapper;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia._permission.PermissionActivity;
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.control.util.PermissionUtil;
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil;
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil;
import com.ralvelia.bunny.tilemedia.tile.BaseTileService;
import com.ralvelia.bunny.tilemedia.tile.Tiles;
import com.ralvelia.bunny.tilemedia.tile_content.preset.PresetDialog;

public class VolumePreset extends BaseTileService {
    @Override
    public Tiles getTile() {
        return Tiles.VOLUME_PRESET;
    }

    @Override
    public void onClick() {
        super.onClick();
        // The device is unlocked before run() because every branch of run() opens UI.
        if(isLocked()){
            unlockAndRun(getStartRunnable());
        } else {
            run();
        }
    }

    @Override
    public void run() {
        try {
            if (PreferenceUtil.isPreset(getApplicationContext())) {
                if (isPermissionGranted()) {
                    showDialogIfNotShowing(new PresetDialog(new ContextThemeWrapper(getApplicationContext(), ThemeUtil.getDialogTheme(getApplicationContext()))));
                } else {
                    // The extra selects the permission type that PermissionActivity requests.
                    startActivityAndCollapse(new Intent(getApplicationContext(), PermissionActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(PermissionActivity.EXTRA_INT_PERMISSION_TYPE, PermissionActivity.PERMISSION_PRESET));
                }
            } else {
                // The preference key string is passed so the main screen can open on the
                // volume-preset setting; NEW_TASK is needed because the intent is started from a
                // service context.
                Intent intent = IntentUtil.getMainIntent(getApplicationContext(), getString(R.string.p_volume_preset));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAndCollapse(intent);
            }
        } catch (Exception ignored){
        }
    }

    /**
     * Both permissions must be present; if either one is missing, the permission screen opens
     * instead of the dialog.
     */
    private boolean isPermissionGranted(){
        return PermissionUtil.isWriteSettingsGranted(getApplicationContext()) && PermissionUtil.isNotificationGranted(getApplicationContext());
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        try {
            Tile tile = getQsTile();
            if(tile != null){
                // The label is refreshed each time the panel shows the tile, so a preset chosen in
                // the dialog appears the next time the tile becomes visible.
                tile.setLabel(PreferenceUtil.getCurrentPresetName(getApplicationContext()));
                tile.updateTile();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        reset();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        reset();
    }

    /**
     * Setting the name to null on add and remove means a newly placed tile never shows a preset
     * name left over from an earlier session.
     */
    private void reset(){
        try {
            PreferenceUtil.setCurrentPresetName(getApplicationContext(), null);
        } catch (Exception ignored){
        }
    }

}
