/*
 * Quick Settings tile service that launches one chosen app package, which is stored in shared
 * preferences, and shows that app's label on the tile. A click reads the stored package and
 * launches it, which may be followed by a rate dialog. With no package stored, the click shows the
 * dialog from DialogUtil.getFavoriteDialog instead. A failed launch clears the stored package, and
 * so do adding or removing the tile, so the tile falls back to its default label.
 */
package com.ralvelia.bunny.tilemedia.tile.application;

import android.content.Intent;
import android.os.Handler;
import android.service.quicksettings.TileService;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.constant.Constants;
import com.ralvelia.bunny.tilemedia.util.DialogUtil;
import com.ralvelia.bunny.tilemedia.util.PreferenceUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;

public class Favorite extends TileService {

    private void startFavorite() {
        // Passing false returns the raw package name rather than its label; an empty string means
        // no favorite is stored.
        String favorite = PreferenceUtil.getPrefFavorite(getApplicationContext(), false);

        if (!favorite.equals("")) {
            boolean isSuccess = false;
            try {
                startActivityAndCollapse(getPackageManager().getLaunchIntentForPackage(favorite));
                isSuccess = true;
            } catch (Exception e) {
                try {
                    // On a failed launch the system dialogs are asked to close. The finally block
                    // then always shows the error and clears the favorite, so the next click opens
                    // the favorite dialog.
                    Intent close = new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS");
                    sendBroadcast(close);
                } catch (Exception ex) {
                } finally {
                    ToastUtil.showToast(getApplicationContext(), R.string.error_favorite);
                    PreferenceUtil.setPrefFavorite(getApplicationContext(), "");
                }
            } finally {
                // Because of the short-circuit, isShowDialog runs only after a successful launch,
                // so only successes advance the shared launch counter.
                if (isSuccess && PreferenceUtil.isShowDialog(getApplicationContext())) {
                    showDialog(DialogUtil.getRateDialog(getApplicationContext()));
                }
            }
        } else {
            showDialog(DialogUtil.getFavoriteDialog(getApplicationContext()));
        }
    }

    @Override
    public void onClick() {
        super.onClick();

        if (isLocked()) {
            // When the device is locked, the launch waits for the user to unlock and then for
            // Constants.DELAY_START milliseconds on a Handler.
            unlockAndRun(new Runnable() {
                @Override
                public void run() {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startFavorite();
                        }
                    }, Constants.DELAY_START);
                }
            });
        } else {
            startFavorite();
        }
    }

    @Override
    public void onStartListening() {
        super.onStartListening();

        // Passing true returns the app label. It comes back empty if the package cannot be
        // resolved.
        String favorite = PreferenceUtil.getPrefFavorite(getApplicationContext(), true);

        if (!favorite.equals("")) {
            getQsTile().setLabel(favorite);
            // updateTile is what pushes the new label to the tile.
            getQsTile().updateTile();
        } else {
            getQsTile().setLabel(getApplicationContext().getResources().getString(R.string.label_favorite));
            getQsTile().updateTile();
        }
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
        // Clearing the favorite here and on removal makes a re-added tile start with no favorite.
        PreferenceUtil.setPrefFavorite(getApplicationContext(), "");
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
        PreferenceUtil.setPrefFavorite(getApplicationContext(), "");
    }

}
