package com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.base;

import com.ralvelia.bunny.tilemedia.tile_action.shortcut.screenshot.view.base.view.BaseView;

/**
 * A general presenter that holds the user interface it reports to.
 */
public abstract class BasePresenter<V extends BaseView> {

    /**
     * Final and set only in the constructor, so a presenter keeps the same view for its whole
     * life.
     */
    private final V view;

    /**
     * Constructor.
     *
     * @param view The user interface of this presenter.
     */
    public BasePresenter(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }
}
