/*
 * Edits one volume preset (a title, a disturb mode, media, alarm and ring levels, and a vibrate
 * flag) and writes it through DatabaseUtil. onCreateView reads the PRESET_INDEX argument and fills
 * the shared values array, either from the current stream volumes (index -1, a new preset) or from
 * the stored preset. onViewCreated then builds one row view per slot and restores the disturb
 * controls, whose listeners enable or disable the volume sliders. Every control writes straight
 * into values and calls setEdited, which toggles the host activity's third menu item. savePreset
 * is public; it checks the title, then inserts or updates the row.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.ralvelia.bunny.tilemedia.R;
import com.ralvelia.bunny.tilemedia.activity.BaseActivity;
import com.ralvelia.bunny.tilemedia.tile_content.preset.model.VolumePresetItem;
import com.ralvelia.bunny.tilemedia.util.data.DatabaseUtil;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class VolumePresetEditFragment extends Fragment {
    private static final String TAG = "VolumeEditFragment";

    /**
     * These slot indexes double as the type codes in getVolumeView, getVolumeName and
     * SeekBarChangeListener.
     */
    private final int DISTURB = 0;
    private final int MEDIA = 1;
    private final int ALARM = 2;
    private final int RING = 3;
    private final int VIBRATE = 4;
    /**
     * Size of both values and views; each slot constant above must stay below it.
     */
    private final int LENGTH = 5;

    /**
     * Stored in values[DISTURB] when the disturb switch is off; the three numbered modes match the
     * three radio buttons one to one.
     */
    private final int DISTURB_OFF = -1;
    private final int DISTURB_0 = 0;
    private final int DISTURB_1 = 1;
    private final int DISTURB_2 = 2;

    private final int VIBRATE_OFF = 0;
    private final int VIBRATE_ON = 1;
    /**
     * Vibrate slot of a new preset; it stays -1 until the vibrate switch is toggled while
     * write-settings access is granted.
     */
    private final int VIBRATE_NOT = -1;

    private Context context;
    private EditText editTextTitle;
    private AudioManager audioManager;

    /**
     * Row views indexed by slot, so setVolumeEnabled and the ring icon update can find a row by
     * its type code.
     */
    private View views[];

    /**
     * -1 means a new preset; savePreset uses it to choose between insert and update.
     */
    private int index;
    private String name;
    /**
     * Working copy of the preset, indexed by slot; listeners write into it and savePreset stores
     * it unchanged.
     */
    private int values[];

    /**
     * Whether anything changed since loading; only setEdited writes it, so the menu item stays in
     * step.
     */
    private boolean isEdited;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getActivity();
        // Reset before reading the arguments, so a missing bundle or key yields a new preset.
        index = -1;

        Bundle bundle = getArguments();
        if(bundle != null) {
            index = bundle.getInt("PRESET_INDEX", -1);
        }
        // Values must be loaded before the view exists, because onViewCreated and the row builders
        // read name and values.
        setValues(index);

        return LayoutInflater.from(context).inflate(R.layout.volume_preset_edit_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayout layoutVolume = (LinearLayout) view.findViewById(R.id.layoutPresetEdit);

        // 제목
        editTextTitle = (EditText) layoutVolume.findViewById(R.id.editTextVolume);
        // The title is set before the watcher is attached, so filling in the stored name does not
        // mark the preset as edited.
        editTextTitle.setText(name);
        editTextTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                setEdited(true);
            }
        });

        // All rows are built before setViewState runs, because the disturb listeners call
        // setVolumeEnabled on views[MEDIA], views[ALARM] and views[RING].
        views = new View[LENGTH];

        // 방해금지
        views[DISTURB] = getDisturbView();
        // 미디어
        views[MEDIA] = getVolumeView(MEDIA);
        // 알람
        views[ALARM] = getVolumeView(ALARM);
        // 벨소리
        views[RING] = getVolumeView(RING);
        // 진동
        views[VIBRATE] = getVibrateView();

        // Rows are added in slot order, so the screen shows disturb, media, alarm, ring, then
        // vibrate.
        for(View item : views) {
            layoutVolume.addView(item);

        }

        // Checking the switch fires OnSwitchChangeListener, which selects the stored radio button
        // and so sets the slider states; none of these programmatic steps calls setEdited.
        setViewState();
    }

    /**
     * Also obtains audioManager, which getVolumeView later needs for each stream's maximum.
     */
    private void setValues(int index) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        isEdited = false;
        values = new int[LENGTH];

        DatabaseUtil databaseUtil = new DatabaseUtil(context);
        // A new preset starts from the device's current media, alarm and ring levels, with disturb
        // off and vibrate unset.
        if(index == -1) {
            name = "";
            values[DISTURB] = DISTURB_OFF;
            values[MEDIA] = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            values[ALARM] = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            values[RING] = audioManager.getStreamVolume(AudioManager.STREAM_RING);
            values[VIBRATE] = VIBRATE_NOT;
        } else {
            // For a saved preset the five slots are copied one by one from the stored item's value
            // array, in the same slot order.
            VolumePresetItem volumePresetItem = databaseUtil.getVolumePreset(index);

            name = volumePresetItem.name;
            values[DISTURB] = volumePresetItem.value[DISTURB];
            values[MEDIA] = volumePresetItem.value[MEDIA];
            values[ALARM] = volumePresetItem.value[ALARM];
            values[RING] = volumePresetItem.value[RING];
            values[VIBRATE] = volumePresetItem.value[VIBRATE];
        }
    }

    /**
     * If the switch already matches the wanted state, no listener fires and the radio buttons stay
     * as inflated.
     */
    private void setViewState() {
        if(values[DISTURB] == DISTURB_OFF) {
            ((Switch)views[DISTURB].findViewById(R.id.switchDisturb)).setChecked(false);
        } else {
            ((Switch)views[DISTURB].findViewById(R.id.switchDisturb)).setChecked(true);
        }
    }

    // * 방해금지 설정 View 생성
    private View getDisturbView() {
        // The tag holds the slot code, the same number used to index views.
        View view = View.inflate(context, R.layout.volume_preset_edit_fragment_disturb, null);
        view.setTag(Integer.valueOf(DISTURB));

        Switch switchDisturb = (Switch) view.findViewById(R.id.switchDisturb);
        RadioGroup radioGroupDisturb = (RadioGroup) view.findViewById(R.id.radioGroupDisturb);

        RadioButton [] radioButtonsDisturb = new RadioButton[3];
        radioButtonsDisturb[0] = (RadioButton) view.findViewById(R.id.radioDisturb0);
        radioButtonsDisturb[1] = (RadioButton) view.findViewById(R.id.radioDisturb1);
        radioButtonsDisturb[2] = (RadioButton) view.findViewById(R.id.radioDisturb2);

        radioButtonsDisturb[0].setOnClickListener(new OnRadioClickListener());
        radioButtonsDisturb[1].setOnClickListener(new OnRadioClickListener());
        radioButtonsDisturb[2].setOnClickListener(new OnRadioClickListener());

        // The switch gets two listeners: the checked-change one syncs the radio group, and the
        // click one marks the preset edited only on a user tap.
        switchDisturb.setOnCheckedChangeListener(new OnSwitchChangeListener(radioGroupDisturb, radioButtonsDisturb));
        switchDisturb.setOnClickListener(new OnRadioClickListener());
        // The group listener is what writes values[DISTURB] and sets the sliders; the radio click
        // listeners only record the edit.
        radioGroupDisturb.setOnCheckedChangeListener(new OnRadioCheckedChangeListener(radioButtonsDisturb, switchDisturb));

        return view;
    }

    // * 볼륨 값 설정 View 생성
    private View getVolumeView(int type) {
        View view = View.inflate(context, R.layout.volume_preset_edit_fragment_volume, null);

        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewTitle.setText(getVolumeName(type));

        TextView textViewProgress = view.findViewById(R.id.textViewProgress);
        // The label starts at the stored level; for example a stored media level of 7 shows 7.
        textViewProgress.setText(String.valueOf(values[type]));

        DiscreteSeekBar discreteSeekBar = view.findViewById(R.id.seekBarVolume);

        ImageView imageViewVolumeIcon = view.findViewById(R.id.imageViewVolumeIcon);

        switch(type) {
            case MEDIA:
                // The slider range is taken from the stream itself; if the music stream's maximum
                // is 15, the slider runs 0 to 15.
                discreteSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                imageViewVolumeIcon.setImageResource(R.drawable.ic_music_note_dark_24dp);
                break;
            case ALARM:
                discreteSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM));
                imageViewVolumeIcon.setImageResource(R.drawable.ic_alarm_dark_24dp);
                break;
            case RING:
                discreteSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_RING));

                // A ring level of 0 shows the vibration icon and any other level the bell icon;
                // SeekBarChangeListener keeps this in step while sliding.
                if (values[RING] == 0) {
                    imageViewVolumeIcon.setImageResource(R.drawable.ic_vibration_dark_24dp);
                } else {
                    imageViewVolumeIcon.setImageResource(R.drawable.ic_notifications_dark_24dp);
                }
                break;
        }
        // Progress is set before the listener is attached; SeekBarChangeListener calls setEdited
        // whether or not the change came from the user, so the reverse order would mark a freshly
        // opened preset as edited.
        discreteSeekBar.setProgress(values[type]);
        discreteSeekBar.setOnProgressChangeListener(new SeekBarChangeListener(type, textViewProgress));

        return view;
    }

    /**
     * Only MEDIA, ALARM and RING have names; any other type returns an empty string.
     */
    private String getVolumeName(int type) {
        String name = "";
        switch (type) {
            case MEDIA:
                name = context.getResources().getString(R.string.media_volume);
                break;
            case ALARM:
                name = context.getResources().getString(R.string.alarm_volume);
                break;
            case RING:
                name = context.getResources().getString(R.string.ring_volume);
                break;
        }
        return name;
    }

    // *볼륨 값 설정 비활성화 및 활성화 설정
    private void setVolumeEnabled(int type, boolean isEnabled) {
        // The row for this type must already be in views, so this works only after onViewCreated
        // has filled the array.
        DiscreteSeekBar seekBarVolume = views[type].findViewById(R.id.seekBarVolume);
        seekBarVolume.setEnabled(isEnabled);
        // Besides the enabled flag, the scrubber and thumb are recoloured: accent when enabled,
        // light primary when disabled.
        if(isEnabled) {
            int color = ContextCompat.getColor(context, R.color.colorAccent);
            seekBarVolume.setScrubberColor(color);
            seekBarVolume.setThumbColor(color, color);
        } else {
            int color = ContextCompat.getColor(context, R.color.colorPrimaryLight);
            seekBarVolume.setScrubberColor(color);
            seekBarVolume.setThumbColor(color, color);
        }
    }

    // * 진동 설정 View 생성
    private View getVibrateView() {
        View view = View.inflate(context, R.layout.volume_preset_edit_fragment_vibrate, null);

        Switch switchVibrate = (Switch) view.findViewById(R.id.switchVibrate);
        // Without write-settings access the stored vibrate value is not shown, and the switch
        // keeps its inflated state.
        if(Settings.System.canWrite(context)) {
            switchVibrate.setChecked(values[VIBRATE] == VIBRATE_ON);
        }

        // The listener is attached after the initial setChecked, so restoring the stored state
        // does not open the settings screen.
        switchVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                editTextFocus(false);

                // The toggle is reverted, and the system screen for granting this app
                // write-settings access is opened. values[VIBRATE] stays unchanged in this branch.
                // Reverting fires this listener again with false, and that call opens the screen,
                // so it opens once.
                if(!Settings.System.canWrite(context)) { // 설정 권한 미부여 상태일 경우 설정 화면 출력
                    if(isChecked) {
                        compoundButton.setChecked(false);
                    } else {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        startActivity(intent);
                    }
                } else {
                    // Only here is values[VIBRATE] changed, so it moves from -1 to 0 or 1 only
                    // once access is granted.
                    if(isChecked)
                        values[VIBRATE] = VIBRATE_ON;
                    else
                        values[VIBRATE] = VIBRATE_OFF;

                    setEdited(true);
                }
            }
        });

        return view;
    }

    // * 제목 EditText View Focus 제어
    private void editTextFocus(boolean focus) {
        // Showing focus requests it and opens the soft keyboard; clearing drops focus and hides
        // the keyboard. Each branch does nothing if the focus state already matches.
        if(focus) {
            if(!editTextTitle.isFocused()) {
                editTextTitle.requestFocus();

                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editTextTitle, InputMethodManager.SHOW_IMPLICIT);
            }
        } else {
            if(editTextTitle.isFocused()) {
                editTextTitle.clearFocus();

                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editTextTitle.getWindowToken(), 0);
            }
        }
    }

    /**
     * The flag changes only on a real transition, so repeated calls with the same value do not
     * touch the menu.
     */
    private void setEdited(boolean isEdit) {
        if (isEdited != isEdit) {
            isEdited = isEdit;
            if (isEdited) {
                try {
                    // Menu item 2 of the host BaseActivity is enabled while edits are pending and
                    // disabled otherwise; any exception from the lookup is ignored, so the flag
                    // still changes.
                    if(!((BaseActivity) getActivity()).getMenu().getItem(2).isEnabled())
                        ((BaseActivity) getActivity()).getMenu().getItem(2).setEnabled(true);
                } catch (Exception e) {

                }
            } else {
                try {
                    if(((BaseActivity) getActivity()).getMenu().getItem(2).isEnabled())
                        ((BaseActivity) getActivity()).getMenu().getItem(2).setEnabled(false);
                } catch (Exception e) {

                }
            }
        }
    }

    public boolean getEdited() {
        return isEdited;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns false and moves focus to the title with the keyboard shown when the title is empty;
     * otherwise hides the keyboard, writes the row and returns true.
     */
    public boolean savePreset() {
        boolean isSaved = false;
        if (editTextTitle.getText() == null || (editTextTitle.getText() != null && editTextTitle.getText().toString().equals(""))) {
            editTextFocus(true);

        } else {
            isSaved = true;
            editTextFocus(false);
            DatabaseUtil databaseUtil = new DatabaseUtil(context);

            if(index == -1) {
                // A new preset is inserted at the index DatabaseUtil reports as the next free one;
                // an existing preset is updated in place at its own index.
                databaseUtil.insertVolumePreset(databaseUtil.getVolumePresetNextIndex(), editTextTitle.getText().toString(), values);
            } else {
                databaseUtil.updateVolumePreset(index, editTextTitle.getText().toString(), values);
            }
        }
        return isSaved;
    }

    /**
     * Shared by the disturb radio buttons and the disturb switch: any tap leaves the title field
     * and records an edit.
     */
    private class OnRadioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            editTextFocus(false);
            setEdited(true);
        }
    }

    /**
     * Keeps values[DISTURB], the radio text colours and the three volume sliders in step with the
     * selected radio button.
     */
    private class OnRadioCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        private RadioButton[] radioButtons;
        private Switch switchDisturb;

        OnRadioCheckedChangeListener(RadioButton[] radioButtons, Switch switchDisturb) {
            this.radioButtons = radioButtons;
            this.switchDisturb = switchDisturb;
        }

        @Override
        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId) {
            // All labels are reset to black first, so only the newly selected button ends up in
            // the accent colour.
            radioButtons[0].setTextColor(Color.BLACK);
            radioButtons[1].setTextColor(Color.BLACK);
            radioButtons[2].setTextColor(Color.BLACK);

            switch (checkedId) {
                case R.id.radioDisturb0:
                    // Choosing a mode while the switch is off turns it on; by then a radio button
                    // is already checked, so the switch listener leaves the selection alone.
                    if(!switchDisturb.isChecked())
                        switchDisturb.setChecked(true);

                    radioButtons[0].setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                    values[DISTURB] = DISTURB_0;

                    // Mode 0 disables all three volume sliders.
                    setVolumeEnabled(MEDIA, false);
                    setVolumeEnabled(ALARM, false);
                    setVolumeEnabled(RING, false);
                    break;
                case R.id.radioDisturb1:
                    if(!switchDisturb.isChecked())
                        switchDisturb.setChecked(true);
                    radioButtons[1].setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                    values[DISTURB] = DISTURB_1;
                    setVolumeEnabled(MEDIA, true);
                    setVolumeEnabled(ALARM, true);
                    // Mode 1 disables only the ring slider; mode 2 enables all three.
                    setVolumeEnabled(RING, false);
                    break;
                case R.id.radioDisturb2:
                    if(!switchDisturb.isChecked())
                        switchDisturb.setChecked(true);

                    radioButtons[2].setTextColor(ContextCompat.getColor(context, R.color.colorAccent));

                    values[DISTURB] = DISTURB_2;
                    setVolumeEnabled(MEDIA, true);
                    setVolumeEnabled(ALARM, true);
                    setVolumeEnabled(RING, true);
                    break;
                // Reached when clearCheck passes no selection (-1): disturb is stored as off and
                // all sliders are enabled again.
                default:
                    values[DISTURB] = DISTURB_OFF;
                    setVolumeEnabled(MEDIA, true);
                    setVolumeEnabled(ALARM, true);
                    setVolumeEnabled(RING, true);
                    break;
            }
        }
    }

    /**
     * Connects the disturb switch to the radio group: turning it on restores a mode, turning it
     * off clears the group.
     */
    private class OnSwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
        private RadioGroup radioGroup;
        private RadioButton[] radioButtons;

        OnSwitchChangeListener(RadioGroup radioGroup, RadioButton[] radioButtons) {
            this.radioGroup = radioGroup;
            this.radioButtons = radioButtons;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                // A mode is restored only when no button is selected, so this does not override a
                // choice that itself turned the switch on.
                if (!radioButtons[0].isChecked() && !radioButtons[1].isChecked() && !radioButtons[2].isChecked()) {
                    if(values[DISTURB] == DISTURB_0) {
                        radioGroup.check(R.id.radioDisturb0);
                    } else if(values[DISTURB] == DISTURB_1) {
                        radioGroup.check(R.id.radioDisturb1);
                    } else if(values[DISTURB] == DISTURB_2) {
                        radioGroup.check(R.id.radioDisturb2);
                    } else {
                        // If no numbered mode is stored, for example a new preset with
                        // DISTURB_OFF, mode 1 is selected.
                        radioGroup.check(R.id.radioDisturb1);
                    }
                }
            } else {
                // Clearing the group fires OnRadioCheckedChangeListener with no selection, which
                // stores DISTURB_OFF and re-enables the sliders.
                radioGroup.clearCheck();
                compoundButton.setChecked(false);
            }
        }
    }

    /**
     * One instance per volume row; type says which slot of values it writes.
     */
    private class SeekBarChangeListener implements DiscreteSeekBar.OnProgressChangeListener {
        private int type;
        private TextView textView;

        SeekBarChangeListener(int type, TextView textView) {
            this.type = type;
            this.textView = textView;
        }

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // The new level goes into the row's own slot; for example dragging the alarm slider to
            // 3 stores 3 in values[ALARM].
            switch(type) {
                case MEDIA:
                    values[MEDIA] = value;
                    break;
                case ALARM:
                    values[ALARM] = value;
                    break;
                case RING:
                    values[RING] = value;

                    // Same rule as in getVolumeView: a ring level of 0 switches to the vibration
                    // icon, any other level to the bell.
                    if (value == 0) {
                        ((ImageView)views[RING].findViewById(R.id.imageViewVolumeIcon)).setImageResource(R.drawable.ic_vibration_dark_24dp);
                    } else {
                        ((ImageView)views[RING].findViewById(R.id.imageViewVolumeIcon)).setImageResource(R.drawable.ic_notifications_dark_24dp);
                    }
                    break;
            }
            textView.setText(String.valueOf(value));
            // Called for every progress change, including programmatic ones, which is why initial
            // progress is set before this listener exists.
            setEdited(true);
        }

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            // Touching a slider clears focus from the title, which hides the keyboard.
            editTextFocus(false);
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            editTextFocus(false);
        }
    }
}
