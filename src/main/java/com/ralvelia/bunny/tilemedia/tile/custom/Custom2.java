/*
 * Quick Settings tile bound to Tiles.SHORTCUT_1 that hands every lifecycle callback to the
 * matching static method of CustomAction, after first calling the superclass handler. Each call
 * passes the tile constant together with getDao() and getDs(), so every shortcut tile class shares
 * one implementation.
 */
package com.ralvelia.bunny.tilemedia.tile.custom;

import com.ralvelia.bunny.tilemedia.tile.Tiles;

public class Custom2 extends CustomTileService {
    @Override
    public Tiles getTile() {
        // Custom2 maps to SHORTCUT_1 because the class numbers start at one while the constants
        // start at zero. Keep that offset when adding classes.
        return Tiles.SHORTCUT_1;
    }

    @Override
    public void onClick() {
        super.onClick();
        CustomAction.onClick(this, getTile(), getStartRunnable(), this);
    }

    @Override
    public void run() {
        CustomAction.run(this, getTile(), getDao(), getDs());
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        CustomAction.onStartListening(this, getTile(), getDao(), getDs());
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        CustomAction.onStopListening(getDs());
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        CustomAction.onTileAdded(getTile(), getDao(), getDs());
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        CustomAction.onTileRemoved(getTile(), getDao(), getDs());
    }
}
