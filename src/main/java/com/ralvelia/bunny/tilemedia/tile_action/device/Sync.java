/*
 * Toggles the device-wide master auto-sync flag from a tile and reflects it in the tile's icon and
 * state. onClick reads the flag and writes its inverse. Only if both calls succeed does it refresh
 * the tile through setMode and, when the device is unlocked and the preference allows, show the
 * ads dialog. onStart and onAdded only call setMode. setMode reads the flag again, so the tile
 * shows the stored value rather than the one just written.
 */
package com.ralvelia.bunny.tilemedia.tile_action.device;

import android.content.ContentResolver;
import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.tile.Tile;
import com.ralvelia.bunny.tilemedia.util.DialogUtil;
import com.ralvelia.bunny.tilemedia.util.TileUtil;
import com.ralvelia.bunny.tilemedia.util.data.PreferenceUtil;

public class Sync {

    // Private Field

    private TileService tileService;

    // Constructor

    public Sync(TileService tileService) {
        this.tileService = tileService;
    }

    // Public Method

    @SuppressWarnings({"TryWithIdenticalCatches", "ThrowFromFinallyBlock", "ConstantConditions"})
    public void onClick() {
        boolean isSuccess = false;
        // This default matters only if the read throws, and then isSuccess stays false, so nothing
        // else runs.
        boolean current = false;
        try {
            // A static call that applies to all accounts and providers.
            current = ContentResolver.getMasterSyncAutomatically();

            // toggle auto sync
            ContentResolver.setMasterSyncAutomatically(!current);

            // if successful, flag is true
            isSuccess = true;
        } catch (Exception e) {
            // Action Failed!
        } finally {
            // Guarded so that after a failed read or write neither the tile nor the dialog
            // changes.
            if (isSuccess) {
                try {
                    // change state and icon
                    setMode();
                } catch (Exception e) {
                    // Action Failed!
                } finally {
                    // The inner finally still reaches the dialog if setMode threw; the lock check
                    // keeps it off the lock screen.
                    if (!tileService.isLocked()) {
                        // show dialog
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
        }
    }

    public void onStart() {
        setMode();
    }

    public void onAdded() {
        setMode();
    }

    // Private Method

    @SuppressWarnings("ConstantConditions")
    private void setMode() {
        // Reads the flag again instead of trusting the value just written.
        try {
            // if auto sync is on
            if (ContentResolver.getMasterSyncAutomatically()) {
                // set tile icon and state tile -> on
                this.tileService.getQsTile().setIcon(TileUtil.getIcon(this.tileService.getApplicationContext(), Tile.DEVICE_SYNC, 1));
                // Sync on uses icon variant 1 and the active state.
                this.tileService.getQsTile().setState(android.service.quicksettings.Tile.STATE_ACTIVE);
            } else {
                // set tile icon and state tile -> off
                this.tileService.getQsTile().setIcon(TileUtil.getIcon(this.tileService.getApplicationContext(), Tile.DEVICE_SYNC, 0));
                // Sync off uses icon variant 0 and the inactive state.
                this.tileService.getQsTile().setState(android.service.quicksettings.Tile.STATE_INACTIVE);
            }
            // Pushes the new icon and state to the system UI; a failure anywhere above skips it.
            this.tileService.getQsTile().updateTile();
        } catch (Exception e) {
            // Get Mode Failed!
        }
    }

}
