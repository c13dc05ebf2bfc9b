package com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.presenter;

import android.content.Context;
import android.provider.Settings;

import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.base.BasePresenter;
import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.presenter.view.WindowOverlayView;

/**
 * Control the access and processing of WindowOverlayView.
 */
public class WindowOverlayPresenter extends BasePresenter<WindowOverlayView> {
    /**
     * Constructor.
     *
     * @param view An instance of WindowOverlayView.
     */
    public WindowOverlayPresenter(WindowOverlayView view) {
        // The presenter keeps this view and reports every outcome through it rather than acting on
        // the window itself.
        super(view);
    }

    /**
     * Check permission, and start WindowOverlayService.
     *
     * @param context Context.
     *
     * @return true if WindowOverlayService started, false otherwise.
     */
    public boolean startOverlayWindowService(Context context) {
        // Overlay drawing needs the user's grant; without it the view is asked to obtain
        // permission and the service is not started, so callers must treat false as "nothing
        // running yet".
        if (!android.provider.Settings.canDrawOverlays(context)) {
            getView().onObtainingPermissionOverlayWindow();

            return false;
        } else {
            getView().onStartOverlay();

            return true;
        }
    }
}
