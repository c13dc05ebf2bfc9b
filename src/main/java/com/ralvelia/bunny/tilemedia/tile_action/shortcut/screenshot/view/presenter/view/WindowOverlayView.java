package com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.presenter.view;

import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.base.view.BaseView;

/**
 * The user interface for WindowOverlayPresenter.
 */
public interface WindowOverlayView extends BaseView {
    /**
     * Obtaining permission to overlay the window.
     */
    void onObtainingPermissionOverlayWindow();

    /**
     * @see WindowOverlayPresenter#startOverlayWindowService(Context)
     */
    void onStartOverlay();
}
