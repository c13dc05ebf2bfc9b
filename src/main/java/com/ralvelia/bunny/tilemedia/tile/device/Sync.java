/*
 * Quick Settings tile that toggles the account-wide automatic sync switch and reflects it in the
 * icon and the active or inactive state. Clicks act at once, with no unlock step, and
 * onStartListening redraws from the current value each time the panel shows the tile.
 */
package com.ralvelia.bunny.tilemedia.tile.device;

import android.content.ContentResolver;
import android.graphics.drawable.Icon;
import android.service.quicksettings.Tile;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile.BaseTileService;
import com.ralvelia.bunny.tilemedia.tile.Tiles;

public class Sync extends BaseTileService {
    @Override
    public Tiles getTile() {
        return Tiles.SYNC;
    }

    @Override
    public void onClick() {
        super.onClick();
        run();
    }

    @Override
    public void run() {
        try {
            boolean isSyncAutomatically = ContentResolver.getMasterSyncAutomatically();
            ContentResolver.setMasterSyncAutomatically(!isSyncAutomatically);
            // Reads the flag back instead of using the negated value, so the tile shows what the
            // system actually stored.
            updateTile(ContentResolver.getMasterSyncAutomatically());
        } catch (Exception ignored){
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        updateTile(ContentResolver.getMasterSyncAutomatically());
    }

    /**
     * A null getQsTile() throws inside the try block and is swallowed, so the tile is simply left
     * as it was.
     */
    private void updateTile(boolean isActive){
        try {
            if(isActive){
                getQsTile().setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_sync_black_24dp));
                getQsTile().setState(Tile.STATE_ACTIVE);
                getQsTile().updateTile();
            } else {
                getQsTile().setIcon(Icon.createWithResource(getApplicationContext(), R.drawable.ic_sync_disabled_black_24dp));
                getQsTile().setState(Tile.STATE_INACTIVE);
                getQsTile().updateTile();
            }
        } catch (Exception ignored) {
        }
    }
}
