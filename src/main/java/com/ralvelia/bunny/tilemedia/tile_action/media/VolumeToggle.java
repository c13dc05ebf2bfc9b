/*
 * Drives a quick settings tile that cycles the ringer through a configurable set of modes. onClick
 * reads the current mode from RingerUtil, picks the next mode from a digit string kept in
 * preferences, and applies it. It redraws the tile only when setRingMode returns 1. onStart and
 * onAdded only redraw from the current mode, and setMode is the single place that writes the
 * tile's icon, label and state.
 */
package com.ralvelia.bunny.tilemedia.tile_action.media;

import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.tile.Tile;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.TileUtil;
import com.ralvelia.bunny.tilemedia.util.data.PreferenceUtil;
import com.ralvelia.bunny.tilemedia.util.media.RingerUtil;

public class VolumeToggle {
    private TileService tileService;

    public VolumeToggle(TileService tileService){
        this.tileService = tileService;
    }

    public void onClick(){
        RingerUtil ringerUtil = new RingerUtil();
        // Only the click path passes true here and only it handles -2; any other negative value
        // ends the click without changing anything.
        int mode = ringerUtil.getRingMode(tileService.getApplicationContext(), true);
        if (mode < 0){
            // -2: notification policy access is missing, ask the user for it
            if (mode == -2){
                // The collapse broadcast is best effort: if it throws, the finally block still
                // opens the permission screen.
                try {
                    tileService.getApplicationContext().sendBroadcast(IntentUtil.getCollapseIntent());
                } catch (Exception e){
                } finally {
                    tileService.startActivityAndCollapse(IntentUtil.getNotificationPermissionIntent());
                }
            }

            return;
        }

        String subSet = String.valueOf(PreferenceUtil.getDefaultPreference(tileService.getApplicationContext(), PreferenceUtil.DEFAULT_RINGER_MODE_TOGGLE));
        // Each character is one mode digit, and the set must hold 2 or 3 of them. Any other length
        // is replaced by "012" and written back, so later clicks read a valid set.
        if (subSet == null || subSet.equals("") || subSet.length() <= 1 || subSet.length() > 3){
            subSet = "012";
            PreferenceUtil.setDefaultPreference(tileService.getApplicationContext(), PreferenceUtil.DEFAULT_RINGER_MODE_TOGGLE, subSet);
        }
        // cycle to the next ring mode in the configured set
        if (!subSet.contains(String.valueOf(mode))){
            // A current mode that is not in the set jumps to the first digit: mode 1 with "02"
            // becomes 0.
            mode = Integer.parseInt(String.valueOf(subSet.charAt(0)));
        } else {
            // Steps to the digit after the current one and wraps to the start: with "012" and mode
            // 2, the index is 2+1=3 and 3%3=0, so the mode becomes 0. A repeated digit is matched
            // at its first position.
            mode = Integer.parseInt(String.valueOf(subSet.charAt((subSet.indexOf(String.valueOf(mode)) + 1) % subSet.length())));
        }

        int result = ringerUtil.setRingMode(tileService.getApplicationContext(), mode);
        if (result == 1)
            setMode(mode);
    }

    public void onStart(){
        setMode(new RingerUtil().getRingMode(tileService.getApplicationContext(), false));
    }

    public void onAdded(){
        setMode(new RingerUtil().getRingMode(tileService.getApplicationContext(), false));
    }

    private void setMode(int mode){
        if (mode >= 0){
            boolean isSuccess = false;
            // updateTile runs only if every setter above finished; after a failure the tile keeps
            // what it last showed.
            try {
                tileService.getQsTile().setIcon(TileUtil.getIcon(tileService.getApplicationContext(), Tile.VOLUME_TOGGLE, mode));
                tileService.getQsTile().setLabel(TileUtil.getLabel(tileService.getApplicationContext(), Tile.VOLUME_TOGGLE, mode));
                // Mode 1 shows the tile inactive and every other mode shows it active.
                if (mode == 1){
                    tileService.getQsTile().setState(android.service.quicksettings.Tile.STATE_INACTIVE);
                } else {
                    tileService.getQsTile().setState(android.service.quicksettings.Tile.STATE_ACTIVE);
                }
                isSuccess = true;
            } catch (Exception e){
            } finally {
                if (isSuccess){
                    tileService.getQsTile().updateTile();
                }
            }
        }
    }
}
