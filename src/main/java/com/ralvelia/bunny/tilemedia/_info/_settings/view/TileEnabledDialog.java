/*
 * Asks the user to confirm flipping one tile's enabled state, with a title made of that tile's
 * icon and label from TileSettingsUtil. The caller passes the tile's current state, and OK reports
 * the opposite state to the listener registered through setButtonListener.
 */
package com.ralvelia.bunny.tilemedia._info._settings.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import androidx.core.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia._info._settings.control.TileSettingsUtil;

public class TileEnabledDialog extends AlertDialog {

    private OnDialogButtonClickListener listener;

    private int groupType;
    private boolean isEnabled;

    public TileEnabledDialog(Context context, int groupType, boolean isEnabled) {
        super(context);
        this.groupType = groupType;
        this.isEnabled = isEnabled;
        TileSettingsUtil tileUtil = new TileSettingsUtil();
        String label = tileUtil.getTileLabel(context, groupType);

        View viewTitle = View.inflate(context, R.layout.info_dialog_enable_tile_title, null);
        ((ImageView) viewTitle.findViewById(R.id.imageViewTileEnabledDialogTitle)).setImageIcon(tileUtil.getTileIcon(context, groupType));
        // The title names the action about to happen: an enabled tile gets the off text in the
        // disabled color, and a disabled tile gets the on text in the enabled color.
        if (isEnabled) {
            ((TextView) viewTitle.findViewById(R.id.textViewTileEnabledDialogTitle)).setTextColor(ContextCompat.getColor(context, R.color.colorDisabled));
            ((TextView) viewTitle.findViewById(R.id.textViewTileEnabledDialogTitle)).setText(context.getString(R.string.off) + ": " + label);
        } else {
            ((TextView) viewTitle.findViewById(R.id.textViewTileEnabledDialogTitle)).setTextColor(ContextCompat.getColor(context, R.color.colorEnabled));
            ((TextView) viewTitle.findViewById(R.id.textViewTileEnabledDialogTitle)).setText(context.getString(R.string.on) + ": " + label);
        }

        setCustomTitle(viewTitle);

        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The listener is optional and is read only when OK is tapped, so it may be set at
                // any time before then. It receives the group type and the negated state, e.g.
                // true becomes false.
                if (listener != null)
                    listener.onPositive(TileEnabledDialog.this.groupType, !TileEnabledDialog.this.isEnabled);
                // cancel also dismisses the dialog, and it runs any cancel listener set on it, on
                // the OK path as well.
                dialogInterface.cancel();
            }
        });
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
    }

    public void setButtonListener(OnDialogButtonClickListener listener) {
        this.listener = listener;
    }

    /**
     * Callback for the OK button; isEnabled is the state the tile should take, not the state it
     * had.
     */
    public interface OnDialogButtonClickListener {
        void onPositive(int groupType, boolean isEnabled);
    }
}
