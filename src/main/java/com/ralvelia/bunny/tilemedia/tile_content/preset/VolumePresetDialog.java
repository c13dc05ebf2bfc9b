/*
 * Shows a dialog with two modes, picked by tapping one of two icons: a list of stored volume
 * presets, and a live panel with do-not-disturb controls and three volume sliders. The chosen mode
 * is saved through PreferenceUtil as 0 (list) or 1 (panel) and restored when the dialog is built.
 * showVolumePreset is the single switch point for which layout is visible and whether the Edit
 * button is enabled. In panel mode, getDisturbView and getPanelItemView build the rows,
 * setDisturbMode applies the interruption filter, and updatePanelItemView enables sliders to
 * match. The listeners read the shared panel fields when events fire, not when they are attached.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.tile_content.preset.model.VolumePresetItem;
import com.ralvelia.bunny.tilemedia.util.IntentUtil;
import com.ralvelia.bunny.tilemedia.util.ToastUtil;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;
import com.ralvelia.bunny.tilemedia.util.data.PreferenceUtil;
import com.ralvelia.bunny.tilemedia.util.media.VolumeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Possible to display volume preset and change volume.
 */
public class VolumePresetDialog extends AlertDialog {
    /**
     * For the dialog layout.
     */
    private LinearLayout layoutPreset, layoutPanel;

    /**
     * For changing dialog content.
     */
    private ImageView imageViewPreset, imageViewPanel;

    /**
     * Display volume preset name list.
     */
    private ListView listViewPreset;

    /**
     * For access to system volume and adjust.
     */
    private AudioManager audioManager;

    /**
     * For changing disturb mode.
     */
    private NotificationManager notificationManager;

    /**
     * The layout including switch and radio button group, as radioGroupDisturbItem. Set listener.
     */
    private View panelDisturbView;

    /**
     * Layout including seekBarVolumeItem.
     */
    private View[] panelItemView;

    /**
     * @see #getThisContext()
     */
    private Context context;

    /**
     * @param context Context.
     */
    public VolumePresetDialog(Context context) {
        // Instance field initializers, including checkedChangeListener, run right after this super
        // call, so they are ready before getView below attaches them.
        super(context);

        // Must be assigned before setView(getView()), because getView and everything it calls
        // inflate and look up resources through this field.
        this.context = context;

        // Building the content also applies the saved mode, so the list or the panel is already
        // filled before the dialog is first shown.
        setView(getView());

        // The negative slot carries the OK label; cancelling simply closes the dialog, since
        // changes made in either mode are applied immediately.
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Edit leaves the dialog open and starts the activity from
        // IntentUtil.getBaseActivityIntent with argument 2.
        setButton(BUTTON_NEUTRAL, context.getString(R.string.edit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getThisContext().startActivity(IntentUtil.getBaseActivityIntent(getThisContext(), 2));
            }
        });

        // Buttons are created only when the dialog is shown, so the Edit state set inside
        // showVolumePreset during construction may not stick; this listener reapplies it once the
        // buttons exist.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Edit is enabled only when the saved mode is 0 (preset list), matching what
                // showVolumePreset does when the user switches modes later.
                try {
                    ((AlertDialog) dialog).getButton(BUTTON_NEUTRAL)
                            .setEnabled(PreferenceUtil
                                    .getPrefVolumePresetDialog(getThisContext()) == 0);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
    }

    /**
     * Getter for context.
     */
    private Context getThisContext() {
        return context;
    }

    /**
     * Get layout and init views.
     *
     * @return The view for dialog.
     */
    private View getView() {
        // Inflated without a parent because AlertDialog.setView attaches it; every field looked up
        // below belongs to this one view tree.
        View preset = View.inflate(context, R.layout.dialog_volume_preset, null);

        imageViewPreset = (ImageView) preset.findViewById(R.id.imageViewVolumePresetPreset);
        imageViewPreset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is saved before the layout switches, so the next dialog opens in
                // whichever mode the user last picked.
                PreferenceUtil.setPrefVolumePresetDialog(context, 0);
                showVolumePreset(0);
            }
        });
        imageViewPanel = (ImageView) preset.findViewById(R.id.imageViewVolumePresetPanel);
        imageViewPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceUtil.setPrefVolumePresetDialog(context, 1);
                showVolumePreset(1);
            }
        });

        layoutPreset = (LinearLayout) preset.findViewById(R.id.layoutVolumePresetPreset);
        layoutPanel = (LinearLayout) preset.findViewById(R.id.layoutVolumePresetPanel);
        listViewPreset = (ListView) preset.findViewById(R.id.listViewVolumePreset);

        // A stored value other than 0 or 1 falls into the default branch, leaving both layouts as
        // inflated and the list empty.
        showVolumePreset(PreferenceUtil.getPrefVolumePresetDialog(context));

        return preset;
    }

    /**
     * Change volume preset dialog layout.
     *
     * @param tag Tag of item.
     *
     * @see #getView()
     * @see #getThisContext()
     */
    private void showVolumePreset(int tag) {
        // The tapped icon gets its background cleared and the other gets colorNullAlpha, so the
        // two icons act as tabs showing the current mode.
        switch (tag) {
            case 0:
                // Prepare preset dialog instead of volume panel
                imageViewPreset.setBackground(null);
                imageViewPanel.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNullAlpha));

                ArrayList<String> volumePresetList = new ArrayList<String>();
                // The preset names are reloaded from the database every time this mode is entered,
                // so edits made elsewhere appear after switching back.
                DatabaseUtil databaseUtil = new DatabaseUtil(context);
                List<VolumePresetItem> volumePresetItemList = databaseUtil.getVolumePresetItemList();
                for (VolumePresetItem item : volumePresetItemList) {
                    volumePresetList.add(item.name);
                }

                listViewPreset.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, volumePresetList));
                // Row position is passed straight to getVolumePreset, so that call must return
                // presets in the same order as getVolumePresetItemList did when the list was
                // filled.
                listViewPreset.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        DatabaseUtil databaseUtil = new DatabaseUtil(context);
                        VolumePresetItem volumePresetItem = databaseUtil.getVolumePreset(position);
                        VolumeUtil volumeUtil = new VolumeUtil();
                        // Only result 1 counts as success: it shows an image toast and saves the
                        // preset name through setPrefPreset. Result 0 shows the failure message
                        // with the name. Any other value shows nothing.
                        int result = volumeUtil.setVolume(context, volumePresetItem);
                        if (result == 1) {
                            ToastUtil.showImageToast(context, 0, volumePresetItem.name, new int[]{Gravity.CENTER});
                            PreferenceUtil.setPrefPreset(context, volumePresetItem.name);
                        } else if (result == 0) {
                            ToastUtil.showToast(context, context.getResources().getString(R.string.message_failure) + " (" + volumePresetItem.name + ")");
                        }

                        // The dialog closes after any row tap, whatever the result.
                        cancel();
                    }
                });

                layoutPreset.setVisibility(View.VISIBLE);
                layoutPanel.setVisibility(View.GONE);

                // Before the dialog is shown the button may not exist yet; the exception is
                // ignored and the OnShowListener sets the state instead.
                try {
                    getButton(BUTTON_NEUTRAL).setEnabled(true);
                } catch (Exception e) {
                    // ignore
                }

                break;
            case 1:
                // Prepare volume panel instead of preset dialog
                imageViewPanel.setBackground(null);
                imageViewPreset.setBackgroundColor(ContextCompat.getColor(context, R.color.colorNullAlpha));

                // The panel is rebuilt from scratch on every switch to mode 1; without this,
                // repeated switches would stack duplicate rows.
                layoutPanel.removeAllViews();

                // notificationManager is first assigned here; setDisturbMode depends on it and is
                // reached only through listeners created in this branch.
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int disturbMode = notificationManager.getCurrentInterruptionFilter();

                // disturb view
                panelDisturbView = getDisturbView(disturbMode);
                // The disturb row goes first, then the sliders in order music, alarm, ring, so
                // panelItemView index i matches the type passed to getPanelItemView.
                layoutPanel.addView(panelDisturbView);

                // volume views
                panelItemView = new View[3];
                for (int i = 0; i < 3; i++) {
                    panelItemView[i] = getPanelItemView(i);
                    layoutPanel.addView(panelItemView[i]);
                }

                // active items
                updatePanelItemView(disturbMode);

                // In panel mode Edit is disabled, since it relates only to the preset list.
                layoutPanel.setVisibility(View.VISIBLE);
                layoutPreset.setVisibility(View.GONE);

                try {
                    getButton(BUTTON_NEUTRAL).setEnabled(false);
                } catch (Exception e) {
                    // ignore
                }

                break;
            // Any tag other than 0 or 1 changes nothing, including button state.
            default:
                // do nothing
                break;
        }
    }

    /**
     * Disturb view on panel.
     *
     * @param disturbMode Disturb mode.
     *
     * @return View of disturb.
     */
    private View getDisturbView(int disturbMode) {
        // The switch and radio buttons are set to the current filter before any listener is
        // attached, so showing the current state never calls setDisturbMode.
        View view = View.inflate(context, R.layout.dialog_volume_preset_panel_disturb, null);

        Switch switchDisturb = (Switch) view.findViewById(R.id.switchDisturbItem);
        RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radioGroupDisturbItem);

        // Each restricting filter checks its matching radio and turns the switch on; for example,
        // INTERRUPTION_FILTER_ALARMS checks radioDisturb1Item.
        if (disturbMode == NotificationManager.INTERRUPTION_FILTER_NONE) {
            radioGroup.check(R.id.radioDisturb0Item);
            switchDisturb.setChecked(true);
        } else if (disturbMode == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
            radioGroup.check(R.id.radioDisturb1Item);
            switchDisturb.setChecked(true);
        } else if (disturbMode == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
            radioGroup.check(R.id.radioDisturb2Item);
            switchDisturb.setChecked(true);
        } else {
            // INTERRUPTION_FILTER_ALL or any unrecognised value shows the switch off with no radio
            // selected.
            radioGroup.clearCheck();
            switchDisturb.setChecked(false);
        }

        // The listener reads panelDisturbView rather than the local view; that field is assigned
        // as soon as this method returns, before any user event.
        switchDisturb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RadioGroup radioGroup = (RadioGroup) panelDisturbView.findViewById(R.id.radioGroupDisturbItem);
                // The radio listener is detached while the switch rearranges the radio group, so
                // clearCheck or check here does not start a second setDisturbMode call.
                radioGroup.setOnCheckedChangeListener(null);
                if (!isChecked) {
                    radioGroup.clearCheck();
                    setDisturbMode(NotificationManager.INTERRUPTION_FILTER_ALL);
                    radioGroup.setOnCheckedChangeListener(checkedChangeListener);
                } else {
                    // Turning the switch on with nothing selected picks alarms-only as the
                    // default. If a radio is already selected, as when a radio tap turned the
                    // switch on, that choice is kept.
                    if (radioGroup.getCheckedRadioButtonId() == -1) {
                        radioGroup.check(R.id.radioDisturb1Item);
                        setDisturbMode(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                    }
                    radioGroup.setOnCheckedChangeListener(checkedChangeListener);
                }
            }
        });

        // Attached last, after the initial check and the switch listener, so building the view
        // does not trigger a mode change.
        radioGroup.setOnCheckedChangeListener(checkedChangeListener);

        return view;
    }

    /**
     * @see #getDisturbView(int)
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // -1 means the selection was cleared, which happens only while the switch listener has
            // this listener detached, so no mode is applied for it.
            if (checkedId != -1) {
                Switch switchDisturb = (Switch) panelDisturbView.findViewById(R.id.switchDisturbItem);
                // Turning the switch on here runs the switch listener, which sees this radio
                // already selected, keeps it and reattaches this listener. For example, tapping
                // radio 2 with the switch off ends with INTERRUPTION_FILTER_PRIORITY applied
                // below.
                if (!switchDisturb.isChecked()) {
                    switchDisturb.setChecked(true);
                }
                switch (checkedId) {
                    case R.id.radioDisturb0Item:
                        setDisturbMode(NotificationManager.INTERRUPTION_FILTER_NONE);
                        break;
                    case R.id.radioDisturb1Item:
                        setDisturbMode(NotificationManager.INTERRUPTION_FILTER_ALARMS);
                        break;
                    case R.id.radioDisturb2Item:
                        setDisturbMode(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        break;
                }
            }
        }
    };

    /**
     * Set disturb mode.
     *
     * @param disturbMode Disturb mode.
     */
    private void setDisturbMode(int disturbMode) {
        // Without notification policy access the filter cannot be changed, so the system settings
        // screen is opened instead.
        if (!notificationManager.isNotificationPolicyAccessGranted()) {
            try {
                context.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
            } catch (Exception e) {
                // ignore
            }

            // The dialog closes even if the settings screen could not be started, leaving the
            // switch and radios showing a state that was never applied.
            cancel();
        } else {
            try {
                int mode = notificationManager.getCurrentInterruptionFilter();
                // The filter is set, and the sliders refreshed, only when it actually changes; any
                // failure is ignored and leaves the controls as they are.
                if (mode != disturbMode) {
                    notificationManager.setInterruptionFilter(disturbMode);
                    updatePanelItemView(disturbMode);
                }
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Update panel by disturb mode.
     *
     * @param disturbMode Disturb mode.
     */
    private void updatePanelItemView(int disturbMode) {
        // Any exception is ignored, so a missing row or slider leaves the enabled states
        // unchanged.
        try {
            if (disturbMode == NotificationManager.INTERRUPTION_FILTER_ALL) {
                // All interruptions: every slider enabled
                panelItemView[0].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
                panelItemView[1].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
                panelItemView[2].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
            } else if (disturbMode == NotificationManager.INTERRUPTION_FILTER_NONE) {
                // Total silence: every slider disabled
                panelItemView[0].findViewById(R.id.seekBarVolumeItem).setEnabled(false);
                panelItemView[1].findViewById(R.id.seekBarVolumeItem).setEnabled(false);
                panelItemView[2].findViewById(R.id.seekBarVolumeItem).setEnabled(false);
            } else if (disturbMode == NotificationManager.INTERRUPTION_FILTER_ALARMS) {
                // Alarms only: ringtone slider disabled
                panelItemView[0].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
                panelItemView[1].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
                panelItemView[2].findViewById(R.id.seekBarVolumeItem).setEnabled(false);
            } else if (disturbMode == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                // Priority only: every slider enabled
                panelItemView[0].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
                panelItemView[1].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
                panelItemView[2].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
            } else {
                // Unknown mode: every slider enabled
                panelItemView[0].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
                panelItemView[1].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
                panelItemView[2].findViewById(R.id.seekBarVolumeItem).setEnabled(true);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Get the view contents for panel.
     *
     * @param type Volume view type (music, alarm, ringtone).
     *
     * @return View by type. On error, return null.
     */
    private View getPanelItemView(int type) {
        // Fetched again for each row; the slider listeners below use this shared field, not a
        // local copy.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        View view = View.inflate(context, R.layout.dialog_volume_preset_panel_item, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageViewVolumeItem);
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBarVolumeItem);
        TextView textView = (TextView) view.findViewById(R.id.textViewVolumeItem);

        // Maps the panel index to a stream: 0 music, 1 alarm, 2 ring. The same mapping is repeated
        // in the slider listener and in the icon choice below.
        int streamType;
        switch (type) {
            case 0:
                streamType = AudioManager.STREAM_MUSIC;
                break;
            case 1:
                streamType = AudioManager.STREAM_ALARM;
                break;
            case 2:
                streamType = AudioManager.STREAM_RING;
                break;
            // Returns before any listener is set, so an unknown type produces no row at all.
            default:
                return null;

        }

        // For example, a stream at volume 5 of 15 shows the text "5" and a slider with max 15 at
        // progress 5.
        int volume = audioManager.getStreamVolume(streamType);

        textView.setText(String.valueOf(volume));

        seekBar.setMax(audioManager.getStreamMaxVolume(streamType));
        seekBar.setProgress(volume);
        // The tag stores the panel index, so the shared listener can find its own row in
        // panelItemView and its stream without capturing the local variables.
        seekBar.setTag(type);
        // Attached after setProgress, so setting the starting value does not write the volume back
        // to the system.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so any progress change, from a touch or from code, is
                // written to the stream right away.
                int type = (int) seekBar.getTag();
                TextView textView = (TextView) panelItemView[type].findViewById(R.id.textViewVolumeItem);
                textView.setText(String.valueOf(progress));

                switch (type) {
                    case 0:
                        // Flag 0 changes the volume without showing the system volume UI or
                        // playing a sound.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                        break;
                    case 1:
                        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, progress, 0);
                        break;
                    case 2:
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                        ImageView imageView = (ImageView) panelItemView[type].findViewById(R.id.imageViewVolumeItem);

                        // The ring icon tracks the level: 0 shows the vibration icon and anything
                        // above shows the bell, matching the choice made when the row is built.
                        if (seekBar.getProgress() == 0) {
                            imageView.setImageResource(R.drawable.ic_vibration_dark_24dp);
                        } else {
                            imageView.setImageResource(R.drawable.ic_notifications_dark_24dp);
                        }

                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        switch (type) {
            case 0:
                // Music
                imageView.setImageResource(R.drawable.ic_music_note_dark_24dp);
                break;
            case 1:
                // Alarm
                imageView.setImageResource(R.drawable.ic_alarm_dark_24dp);
                break;
            case 2:
                // Ringtone
                if (seekBar.getProgress() == 0) {
                    imageView.setImageResource(R.drawable.ic_vibration_dark_24dp);
                } else {
                    imageView.setImageResource(R.drawable.ic_notifications_dark_24dp);
                }
                break;
        }

        // On every path that reaches here, the returned view has a live slider and a
        // stream-specific icon.
        return view;
    }
}
