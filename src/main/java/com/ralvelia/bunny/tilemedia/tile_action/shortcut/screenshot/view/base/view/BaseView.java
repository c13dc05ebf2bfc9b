package com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.base.view;

/**
 * A general interface for viewing the user interface.
 */
public interface BaseView {

}
