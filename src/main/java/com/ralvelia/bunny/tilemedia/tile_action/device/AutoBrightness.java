/*
 * Switches the system screen-brightness mode between manual and automatic from a quick-settings
 * tile and mirrors the mode in the tile's icon and state. onClick needs write-settings permission.
 * Without it, or when the mode cannot be read, it opens the system write-settings screen for this
 * package. After a successful write, setTile refreshes the tile and, if that succeeds and the
 * preference allows, the ads dialog is shown. onStart and onAdded only read the mode and refresh
 * the tile.
 */
package com.ralvelia.bunny.tilemedia.tile_action.device;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.tile.Tile;
import com.ralvelia.bunny.tilemedia.util.DialogUtil;
import com.ralvelia.bunny.tilemedia.util.TileUtil;
import com.ralvelia.bunny.tilemedia.util.data.PreferenceUtil;

public class AutoBrightness {

    // Private Field

    private TileService tileService;

    // Constructor

    public AutoBrightness(TileService tileService) {
        this.tileService = tileService;
    }

    // Public Method

    @SuppressWarnings({"TryWithIdenticalCatches", "ThrowFromFinallyBlock"})
    public void onClick() {
        // Without this permission putInt would throw, so the user is sent to grant it first.
        if (!Settings.System.canWrite(this.tileService.getApplicationContext())) {
            // Start Settings Activity
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                // The package: URI opens the permission screen on this app's own entry.
                intent.setData(Uri.parse("package:" + this.tileService.getApplicationContext().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Collapses the panel so the settings screen is visible.
                this.tileService.startActivityAndCollapse(intent);
            } catch (Exception e) {
                // Start Activity Failed!
            }
        } else {
            // getAutoBrightnessMode returns -1 on a read failure; any value other than manual (0)
            // or automatic (1) falls to the last branch.
            int current = getAutoBrightnessMode();

            if (current == Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
                // change manual to auto brightness
                boolean isSuccess = false;
                try {
                    // This can still throw even after canWrite passed; then isSuccess stays false
                    // and the tile is left unchanged.
                    Settings.System.putInt(this.tileService.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);

                    isSuccess = true;
                } catch (Exception e) {
                    // Access Failed!
                } finally {
                    // The finally block acts only when putInt returned normally, so the tile and
                    // dialog stay untouched after a failed write.
                    if (isSuccess) {
                        // Set Auto Brightness Tile
                        if (setTile(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)) {
                            // Dialog
                            if (PreferenceUtil.isShowDialog(this.tileService.getApplicationContext())) {
                                try {
                                    // The dialog appears only when setTile applied the new mode
                                    // and the preference allows it.
                                    this.tileService.showDialog(DialogUtil.getDialog(DialogUtil.DIALOG_ADS, this.tileService.getApplicationContext()));
                                } catch (Exception e) {
                                    // Failed Show Dialog!
                                }
                            }
                        }
                    }
                }
            } else if (current == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                // change auto brightness to manual
                boolean isSuccess = false;
                try {
                    // The reverse switch, with the same success guard as the manual branch.
                    Settings.System.putInt(this.tileService.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                    isSuccess = true;
                } catch (Exception e) {
                    // Access Failed!
                } finally {
                    // Same guard as above: refresh the tile and maybe show the dialog only after a
                    // clean write.
                    if (isSuccess) {
                        // Set Auto Brightness Tile
                        if (setTile(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)) {
                            // Dialog
                            if (PreferenceUtil.isShowDialog(this.tileService.getApplicationContext())) {
                                try {
                                    this.tileService.showDialog(DialogUtil.getDialog(DialogUtil.DIALOG_ADS, this.tileService.getApplicationContext()));
                                } catch (Exception e) {
                                    // Failed Show Dialog!
                                }
                            }
                        }
                    }
                }
            } else {
                // Start Settings Activity
                try {
                    // The mode was unreadable (-1) or unknown, so the user is sent to the
                    // write-settings screen.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                    intent.setData(Uri.parse("package:" + this.tileService.getApplicationContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    this.tileService.startActivityAndCollapse(intent);
                } catch (Exception e) {
                    // Start Activity Failed!
                }
            }
        }
    }

    /**
     * An unreadable mode (-1) matches no case in setTile, leaving the tile as it was.
     */
    public void onStart() {
        int current = getAutoBrightnessMode();

        setTile(current);
    }

    public void onAdded() {
        int current = getAutoBrightnessMode();

        setTile(current);
    }

    // Private Method

    private int getAutoBrightnessMode() {
        // -1 is not a valid brightness mode, so callers can tell a failed read apart.
        int mode = -1;

        try {
            // getInt without a default throws SettingNotFoundException when the setting is
            // missing; the catch leaves -1.
            mode = Settings.System.getInt(this.tileService.getApplicationContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Exception e) {
            // Access Denied!
        }

        return mode;
    }

    /**
     * Returns true only when one of the two known modes was applied without an exception.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean setTile(int mode) {
        boolean isSuccess = false;

        switch (mode) {
            case Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:
                // set tile icon and state tile -> off
                try {
                    // TileUtil picks the icon from the mode value itself: 0 for manual, 1 for
                    // automatic.
                    this.tileService.getQsTile().setIcon(TileUtil.getIcon(this.tileService.getApplicationContext(), Tile.DEVICE_AUTO_BRIGHTNESS, mode));
                    // Manual mode shows the tile as inactive.
                    this.tileService.getQsTile().setState(android.service.quicksettings.Tile.STATE_INACTIVE);

                    isSuccess = true;
                } catch (Exception e) {
                    // Set Icon Failed!
                }
                break;
            case Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC:
                // set tile icon and state tile -> on
                try {
                    this.tileService.getQsTile().setIcon(TileUtil.getIcon(this.tileService.getApplicationContext(), Tile.DEVICE_AUTO_BRIGHTNESS, mode));
                    // Automatic mode shows the tile as active.
                    this.tileService.getQsTile().setState(android.service.quicksettings.Tile.STATE_ACTIVE);

                    isSuccess = true;
                } catch (Exception e) {
                    // Set Icon Failed!
                }
                break;
        }

        // Pushes the changes to the system UI only when something was set, so mode -1 causes no
        // update.
        if (isSuccess)
            this.tileService.getQsTile().updateTile();

        return isSuccess;
    }

}
