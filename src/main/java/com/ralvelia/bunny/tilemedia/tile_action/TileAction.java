/*
 * Routes TileService lifecycle events to per-tile handlers. Each call creates a fresh handler
 * bound to the given service and forwards the event, so no handler state survives between calls.
 * The preset value reaches only Shortcut, for CUSTOM, and the two-argument overloads fill it with
 * -1. A tile with no case for an event is ignored: VOLUME_PRESET on every event, DEVICE_SLEEP on
 * start, added and removed. Stop does nothing for any tile.
 */
package com.ralvelia.bunny.tilemedia.tile_action;

import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.tile.Tile;
import com.ralvelia.bunny.tilemedia.tile_action.device.AutoBrightness;
import com.ralvelia.bunny.tilemedia.tile_action.device.Sleep;
import com.ralvelia.bunny.tilemedia.tile_action.device.Sync;
import com.ralvelia.bunny.tilemedia.tile_action.media.VolumeToggle;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.Shortcut;

public class TileAction {

    // Public Method

    public static void onClickTile(Tile tile, TileService tileService, int preset) {
        // tile on click listener
        switch (tile) {
            // A new handler is built on each click; nothing is cached across calls.
            case DEVICE_SYNC:
                Sync sync = new Sync(tileService);
                sync.onClick();
                break;
            case DEVICE_AUTO_BRIGHTNESS:
                AutoBrightness autoBrightness = new AutoBrightness(tileService);
                autoBrightness.onClick();
                break;
            // Sleep is handled only on click; no other event here creates it.
            case DEVICE_SLEEP:
                Sleep sleep = new Sleep(tileService);
                sleep.onClick();
                break;
            case VOLUME_TOGGLE:
                VolumeToggle volumeToggle = new VolumeToggle(tileService);
                volumeToggle.onClick();
                break;
            // CUSTOM is the only case handed the preset; VOLUME_PRESET has no case, so its click
            // does nothing.
            case CUSTOM:
                Shortcut shortcut = new Shortcut(tileService, preset);
                shortcut.onClick();
                break;
        }
    }

    /**
     * Fills preset with -1 for tiles that take none.
     */
    public static void onClickTile(Tile tile, TileService tileService) {
        onClickTile(tile, tileService, -1);
    }

    /**
     * Refreshes the tile on start; DEVICE_SLEEP and VOLUME_PRESET have no case and are left as
     * they are.
     */
    public static void onStartTile(Tile tile, TileService tileService, int preset) {
        // tile on start listener
        switch (tile) {
            case DEVICE_SYNC:
                Sync sync = new Sync(tileService);
                sync.onStart();
                break;
            case DEVICE_AUTO_BRIGHTNESS:
                AutoBrightness autoBrightness = new AutoBrightness(tileService);
                autoBrightness.onStart();
                break;
            case VOLUME_TOGGLE:
                VolumeToggle volumeToggle = new VolumeToggle(tileService);
                volumeToggle.onStart();
                break;
            case CUSTOM:
                Shortcut shortcut = new Shortcut(tileService, preset);
                shortcut.onStart();
                break;
        }
    }

    public static void onStartTile(Tile tile, TileService tileService) {
        onStartTile(tile, tileService, -1);
    }

    /**
     * Does nothing for any tile or preset, but lets callers forward the stop event like the
     * others.
     */
    public static void onStopTile(Tile tile, TileService tileService, int preset) {
        // tile on stop listener, nothing to do
    }

    public static void onStopTile(Tile tile, TileService tileService) {
        onStopTile(tile, tileService, -1);
    }

    /**
     * Covers the same four tiles as start, so a newly added tile shows its current state at once.
     */
    public static void onAddedTile(Tile tile, TileService tileService, int preset) {
        // tile add listener
        switch (tile) {
            case DEVICE_SYNC:
                Sync sync = new Sync(tileService);
                sync.onAdded();
                break;
            case DEVICE_AUTO_BRIGHTNESS:
                AutoBrightness autoBrightness = new AutoBrightness(tileService);
                autoBrightness.onAdded();
                break;
            case VOLUME_TOGGLE:
                VolumeToggle volumeToggle = new VolumeToggle(tileService);
                volumeToggle.onAdded();
                break;
            case CUSTOM:
                Shortcut shortcut = new Shortcut(tileService, preset);
                shortcut.onAdded();
                break;
        }
    }

    public static void onAddedTile(Tile tile, TileService tileService) {
        onAddedTile(tile, tileService, -1);
    }

    /**
     * Only CUSTOM reacts to removal, getting its preset through Shortcut.
     */
    public static void onRemovedTile(Tile tile, TileService tileService, int preset) {
        // tile remove listener
        switch (tile) {
            case CUSTOM:
                Shortcut shortcut = new Shortcut(tileService, preset);
                shortcut.onRemoved();
                break;
        }
    }

    public static void onRemovedTile(Tile tile, TileService tileService) {
        onRemovedTile(tile, tileService, -1);
    }

}
