/*
 * Builds a vertical settings panel of three rows, each a label plus a small widget showing a saved
 * value: the ringer mode toggle list, the ring volume and a two-way silent choice. Each row's
 * helper reads its preference through PreferenceUtil, writes a default back when the stored value
 * is missing or out of range, and fills its widget. Tapping a row opens a dialog. OK saves the new
 * preference and redraws that row's widget; Cancel leaves both unchanged. The helpers are created
 * once in init and stay reachable through the click listeners that capture them.
 */
package com.ralvelia.bunny.tilemedia._info._settings.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia._info._settings.control._ringer_mode.DraggableRecyclerAdapter;
import com.ralvelia.bunny.tilemedia.tile_content.ringer.RingerModeModel;
import com.ralvelia.bunny.tilemedia.util.data.PreferenceUtil;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import java.util.ArrayList;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class SettingsRingerModeView extends LinearLayout {

    private final String TAG = "SettingsRingerModeView";

    private Context context;

    public SettingsRingerModeView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Rows are added at explicit indexes, giving the order toggle, volume, silent.
     */
    private void init(Context context) {
        this.context = context;
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(getToggleView(), 0);
        addView(getVolumeView(), 1);
        addView(getSilentView(), 2);
    }

    private View getToggleView() {
        RingerModeToggle toggle = new RingerModeToggle();
        return toggle.getView();
    }

    private View getVolumeView() {
        RingerModeVolume volume = new RingerModeVolume();
        return volume.getView();
    }

    private View getSilentView() {
        RingerModeSilent silent = new RingerModeSilent();
        return silent.getView();
    }

    /**
     * Holds the toggle row's widget and the adapter of the most recently built dialog; the adapter
     * is replaced whenever a dialog is built, and the OK handler reads it.
     */
    private class RingerModeToggle {

        private View widget;
        private DraggableRecyclerAdapter adapter;

        private View getView() {
            View view = LayoutInflater.from(context).inflate(R.layout.info_settings_list_child, SettingsRingerModeView.this, false);
            ((TextView) view.findViewById(R.id.textViewSettingsChildLabel)).setText(context.getResources().getString(R.string.label_sound));
            // This widget holds three icon slots that updateToggle fills by list position.
            widget = LayoutInflater.from(context).inflate(R.layout.dialog_preference_ringer_mode_widget, SettingsRingerModeView.this, false);
            ((RelativeLayout) view.findViewById(R.id.layoutSettingsChildWidget)).addView(widget);
            updateToggle(getToggleList());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // A new dialog is built on each tap, so it starts from the saved
                        // preference rather than from edits left in an earlier, cancelled dialog.
                        SeekBarDialog dialog = new SeekBarDialog(context);
                        dialog.show();
                    } catch (Exception e) {
                    }
                }
            });
            return view;
        }

        private ArrayList<RingerModeModel> getToggleList() {
            // The preference is a string of digits, one per enabled mode in display order, e.g.
            // "201". A value of length 0, 1 or more than 3 is replaced by "012" and written back,
            // so only two or three digits pass on.
            String value = PreferenceUtil.getDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_TOGGLE) + "";
            if (value.equals("")) {
                value = "012";
                PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_TOGGLE, value);
            } else if (value.length() <= 1 || value.length() > 3) {
                value = "012";
                PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_TOGGLE, value);
            }

            ArrayList<RingerModeModel> list = new ArrayList<>();
            boolean[] isEnabled = new boolean[3];
            for (int i = 0; i < value.length(); i++) {
                // Each character must be a digit from 0 to 2 because it indexes isEnabled; every
                // model built in this loop is enabled.
                int id = Integer.parseInt(String.valueOf(value.charAt(i)));
                list.add(new RingerModeModel(id, true));
                isEnabled[id] = true;
            }
            // e.g. value = "02" -> list = [0, 2, 1]
            if (list.size() < 3) {
                for (int i = 0; i < 3; i++) {
                    if (!isEnabled[i]) {
                        list.add(new RingerModeModel(i, false));
                        break;
                    }
                }
            }
            return list;
        }

        private void updateToggle(ArrayList<RingerModeModel> list) {
            // Slot i shows the icon for the item at position i, and a disabled item hides its slot
            // with GONE. E.g. [2, 0, 1 off] shows the icons for ids 2 and 0 and hides the third
            // slot.
            for (int i = 0; i < 3; i++) {
                if (list.get(i).isEnabled()) {
                    getToggleImageView(i).setVisibility(View.VISIBLE);
                    getToggleImageView(i).setImageResource(getIconId(list.get(i).getId()));
                } else {
                    getToggleImageView(i).setVisibility(View.GONE);
                }
            }
        }

        /**
         * Any position past 2 falls back to the last slot.
         */
        private ImageView getToggleImageView(int i) {
            ImageView imageView;
            switch (i) {
                case 0:
                    imageView = widget.findViewById(R.id.imageViewRingerModeWidget0);
                    break;
                case 1:
                    imageView = widget.findViewById(R.id.imageViewRingerModeWidget1);
                    break;
                case 2:
                    imageView = widget.findViewById(R.id.imageViewRingerModeWidget2);
                    break;
                default:
                    imageView = widget.findViewById(R.id.imageViewRingerModeWidget2);
                    break;
            }
            return imageView;
        }

        /**
         * Maps a mode id to its icon; an unknown id gives -1.
         */
        private int getIconId(int type) {
            int imageId;
            switch (type) {
                case 0:
                    imageId = R.drawable.ic_vibration_white_24dp;
                    break;
                case 1:
                    imageId = R.drawable.ic_volume_off_white_24dp;
                    break;
                case 2:
                    imageId = R.drawable.ic_volume_up_white_24dp;
                    break;
                default:
                    imageId = -1;
                    break;
            }
            return imageId;
        }

        /**
         * Dialog that holds the draggable icon list. Its constructor builds the list view first,
         * and that sets the outer adapter field which the OK handler reads later.
         */
        private class SeekBarDialog extends AlertDialog {

            private Context context;

            SeekBarDialog(Context context) {
                super(context);
                this.context = context;
                setIcon(R.drawable.ic_volume_up_dark_24dp);
                setTitle(R.string.label_sound);
                setView(getView());
                setButton(AlertDialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // This is the same list the adapter reorders and toggles, so it holds
                            // the dialog's current order. Enabled ids are joined in that order,
                            // e.g. [1, 2 off, 0] gives "10". The disabled id is not saved;
                            // getToggleList appends it again as the missing one.
                            ArrayList<RingerModeModel> list = adapter.getList();
                            String result = "";
                            for (RingerModeModel item : list) {
                                if (item.isEnabled()) {
                                    result += item.getId();
                                }
                            }
                            PreferenceUtil.setDefaultPreference(SeekBarDialog.this.context, PreferenceUtil.DEFAULT_RINGER_MODE_TOGGLE, result);
                            // The row's widget is redrawn from this list, so it matches the saved
                            // string without reading the preference again.
                            updateToggle(list);
                        } catch (Exception e) {
                        }
                    }
                });
                setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });
            }

            private View getView() {
                // Inflated with no parent because setView attaches it to the dialog.
                View layout = View.inflate(context, R.layout.dialog_preference_ringer_mode, null);

                final RecyclerView recyclerView = layout.findViewById(R.id.recycler_view);
                final RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
                // A horizontal layout shows the icons in a row, in the same order as the saved
                // string.
                final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);

                recyclerView.setLayoutManager(layoutManager);

                // The list is rebuilt from the preference, so each dialog opens on the saved
                // state.
                adapter = new DraggableRecyclerAdapter(context, getToggleList());
                // The RecyclerView gets the drag manager's wrapper, not the adapter itself, so the
                // manager can handle drags and report moves through onMoveItem; attaching then
                // hooks the manager onto the view.
                RecyclerView.Adapter adp = dragMgr.createWrappedAdapter(adapter);
                recyclerView.setAdapter(adp);

                dragMgr.attachRecyclerView(recyclerView);

                return layout;
            }
        }
    }

    /**
     * value mirrors the saved silent choice, 0 or 1. It preselects the radio button and is updated
     * by the OK listener.
     */
    private class RingerModeSilent {

        private View widget;

        private int value;

        private View getView() {
            View view = LayoutInflater.from(context).inflate(R.layout.info_settings_list_child, SettingsRingerModeView.this, false);
            ((TextView) view.findViewById(R.id.textViewSettingsChildLabel)).setText(context.getResources().getString(R.string.sound_silent));
            widget = LayoutInflater.from(context).inflate(R.layout.item_image_view, SettingsRingerModeView.this, false);
            ((RelativeLayout) view.findViewById(R.id.layoutSettingsChildWidget)).addView(widget);
            // The stored value is turned into text and parsed, so it must hold an integer; -1 is
            // replaced by 1, which is saved.
            value = Integer.parseInt(String.valueOf(PreferenceUtil.getDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_SILENT)));
            if (value == -1) {
                PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_SILENT, 1);
                value = 1;
            }
            Log.e(TAG, "value: " + value);
            updateWidget(value);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        View viewDialog = View.inflate(context, R.layout.dialog_preference_radio, null);
                        ((RadioButton) viewDialog.findViewById(R.id.radioChild0)).setText(context.getResources().getString(R.string.disturb0));
                        ((RadioButton) viewDialog.findViewById(R.id.radioChild1)).setText(context.getResources().getString(R.string.disturb1));
                        // Any value other than 0 preselects the second option.
                        if (value == 0) ((RadioButton) viewDialog.findViewById(R.id.radioChild0)).setChecked(true);
                        else ((RadioButton) viewDialog.findViewById(R.id.radioChild1)).setChecked(true);
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.ic_volume_off_dark_24dp)
                                .setTitle(R.string.sound_silent)
                                .setView(viewDialog)
                                .setNegativeButton(
                                        android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                .setPositiveButton(
                                        android.R.string.ok, new OnPositiveClickListener((RadioGroup) viewDialog.findViewById(R.id.radioGroupItem)))
                                .show();
                    } catch (Exception e) {
                    }
                }
            });
            return view;
        }

        /**
         * Only 0 and 1 have icons; any other value leaves the image as it was.
         */
        private void updateWidget(int value) {
            switch (value) {
                case 0:
                    ((ImageView) widget.findViewById(R.id.imageViewItem)).setImageResource(R.drawable.ic_disturb_0_black_24dp);
                    break;
                case 1:
                    ((ImageView) widget.findViewById(R.id.imageViewItem)).setImageResource(R.drawable.ic_disturb_1_black_24dp);
                    break;
                default:
                    break;
            }
        }

        private class OnPositiveClickListener implements DialogInterface.OnClickListener {
            private RadioGroup radioGroup;

            OnPositiveClickListener(RadioGroup radioGroup) {
                this.radioGroup = radioGroup;
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // With no button checked the id is -1, which falls to the default and saves 1, the
                // same as the second option.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.radioChild0:
                        PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_SILENT, 0);
                        value = 0;
                        break;
                    case R.id.radioChild1:
                        PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_SILENT, 1);
                        value = 1;
                        break;
                    default:
                        PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_SILENT, 1);
                        value = 1;
                        break;
                }
                updateWidget(value);
            }
        }
    }

    /**
     * value is the saved ring volume and max is the ring stream's maximum from AudioManager; the
     * dialog's seek bar is bounded by them.
     */
    private class RingerModeVolume {

        private View widget;

        private int value;
        private int max;

        private SeekBarChangeListener seekBarListener;
        private SeekBarChangeListener seekBarChangeListener;

        private View getView() {
            View view = LayoutInflater.from(context).inflate(R.layout.info_settings_list_child, SettingsRingerModeView.this, false);
            ((TextView) view.findViewById(R.id.textViewSettingsChildLabel)).setText(context.getResources().getString(R.string.ring_volume));
            widget = LayoutInflater.from(context).inflate(R.layout.item_text_view, SettingsRingerModeView.this, false);
            ((RelativeLayout) view.findViewById(R.id.layoutSettingsChildWidget)).addView(widget);
            ((RelativeLayout.LayoutParams) widget.getLayoutParams()).setMarginEnd(context.getResources().getDimensionPixelSize(R.dimen.dp10));
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            max = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
            value = Integer.parseInt(String.valueOf(PreferenceUtil.getDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_VOLUME)));
            // A stored value below 1 is replaced by about two thirds of the maximum, rounded, and
            // saved; e.g. max 7 gives 4.62, so 5.
            if (value < 1) {
                value = Math.round(max * 0.66f);
                PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_VOLUME, value);
            }
            updateWidget(max, value);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        View viewDialog = View.inflate(context, R.layout.dialog_preference_seek_bar, null);
                        DiscreteSeekBar seekBar = viewDialog.findViewById(R.id.seekBarPreference);
                        // The seek bar runs from 1 to max, so the dialog cannot produce a value
                        // below the 1 that the check above requires.
                        seekBar.setMin(1);
                        seekBar.setMax(max);
                        seekBar.setProgress(value);
                        TextView textView = viewDialog.findViewById(R.id.textViewPreferenceSeekBar);
                        textView.setText(String.valueOf(value));
                        // Each dialog gets a new listener that starts from the saved value, so
                        // pressing OK without moving the thumb saves that same value.
                        seekBarListener = new SeekBarChangeListener(value, textView);
                        seekBar.setOnProgressChangeListener(seekBarListener);
                        new AlertDialog.Builder(context)
                                .setIcon(R.drawable.ic_music_note_dark_24dp)
                                .setTitle(R.string.ring_volume)
                                .setView(viewDialog)
                                .setNegativeButton(
                                        android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        })
                                .setPositiveButton(
                                        android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Reads the last progress the listener saw. Cancel
                                                // skips this, so value and the preference keep their
                                                // old numbers.
                                                value = seekBarListener.getValue();
                                                seekBarChangeListener = null;
                                                PreferenceUtil.setDefaultPreference(context, PreferenceUtil.DEFAULT_RINGER_MODE_VOLUME, value);
                                                updateWidget(max, value);
                                            }
                                        })
                                .show();
                    } catch (Exception e) {
                    }
                }
            });
            return view;
        }

        /**
         * Shows the volume as value over max, e.g. "5/7".
         */
        private void updateWidget(int max, int value) {
            ((TextView) widget.findViewById(R.id.textViewItem)).setText(String.valueOf(value) + "/" + String.valueOf(max));
        }

        /**
         * Keeps the latest progress and echoes it into the dialog's text view as the thumb moves.
         */
        private class SeekBarChangeListener implements DiscreteSeekBar.OnProgressChangeListener {

            private int value;
            private TextView textView;

            SeekBarChangeListener(int value, TextView textView) {
                this.value = value;
                this.textView = textView;
            }

            private int getValue() {
                return value;
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                this.value = value;
                textView.setText(String.valueOf(value));
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            }
        }
    }
}
