/*
 * A compound view with a switch and a radio group for editing a do-not-disturb interruption
 * filter. With the switch off the value is INTERRUPTION_FILTER_ALL, and the radios are disabled
 * and unchecked. With it on, the radios are enabled and map to PRIORITY, ALARMS or NONE. User
 * changes reach OnDisturbSelectedListener through the two onCheckedChanged overloads. setDisturb
 * pushes an outside value into the widgets with both listeners detached, so it is not reported
 * back. selectedDisturb reads the value back from the widget state.
 */
package com.ralvelia.bunny.tilemedia.tile_content.preset.view

import android.app.NotificationManager
import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.RadioGroup

import com.google.android.material.switchmaterial.SwitchMaterial
import com.ralvelia.bunny.tilemedia.R
import kotlinx.android.synthetic.main.view_volume_disturb.view.*

class DisturbView : FrameLayout, CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    companion object {
        const val TAG = "DisturbView"
    }

    interface OnDisturbSelectedListener {
        fun onDisturbSelected(disturb: Int)
    }

    // Single receiver for user changes; while null, changes are shown but not reported.
    private var onDisturbSelectedListener: OnDisturbSelectedListener? = null

    constructor(context: Context) : super(context) {
        inflate(context, R.layout.view_volume_disturb, this)

        // set listener
        switchDisturb?.isChecked = false
        // The initial state is set before the listeners are attached, so building the view fires
        // no callbacks.
        setRadioEnabled(false)
        switchDisturb?.setOnCheckedChangeListener(this)
        groupDisturb?.setOnCheckedChangeListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.view_volume_disturb, this)

        // set listener
        switchDisturb?.isChecked = false
        setRadioEnabled(false)
        switchDisturb?.setOnCheckedChangeListener(this)
        groupDisturb?.setOnCheckedChangeListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflate(context, R.layout.view_volume_disturb, this)

        // set listener
        switchDisturb?.isChecked = false
        setRadioEnabled(false)
        switchDisturb?.setOnCheckedChangeListener(this)
        groupDisturb?.setOnCheckedChangeListener(this)
    }

    fun setOnDisturbSelectedListener(onDisturbSelectedListener: OnDisturbSelectedListener?) {
        this.onDisturbSelectedListener = onDisturbSelectedListener
    }

    // A null value, or one equal to selectedDisturb, does nothing. For example, setDisturb(ALARMS)
    // with the switch off compares against ALL, so it turns the switch on, enables the radios and
    // checks the alarm radio without calling the listener. An unknown value detaches and
    // reattaches the listeners but changes no widget.
    @Synchronized
    fun setDisturb(disturb: Int?) {
        if (disturb != null) {
            if (disturb != selectedDisturb) {
                // 방해금지에 대한 업데이트시 switch radio listener 해제
                switchDisturb?.setOnCheckedChangeListener(null)
                groupDisturb?.setOnCheckedChangeListener(null)

                when (disturb) {
                    NotificationManager.INTERRUPTION_FILTER_ALL -> { // 방해금지모드 해제상태 -> 모두허용
                        // switch 및 radio 비활성화, Selected Disturb Mode를 clear로 설정
                        switchDisturb?.isChecked = false
                        setRadioEnabled(false)
                        // clearCheck makes checkedRadioButtonId -1, which selectedDisturb maps to
                        // ALL through its else branch.
                        groupDisturb?.clearCheck()
                    }
                    NotificationManager.INTERRUPTION_FILTER_ALARMS -> { // 방해금지모드 알람만허용 -> 알람허용
                        // switch 및 알람허용 enabled
                        // 알람허용 radio 선택
                        switchDisturb?.isChecked = true
                        setRadioEnabled(true)
                        groupDisturb?.check(R.id.radioDisturbAlarm)
                    }
                    NotificationManager.INTERRUPTION_FILTER_PRIORITY -> { // 방해금지모드 중요만허용 -> 중요허용
                        // switch 및 중요허용 enabled
                        // 중요허용 radio 선택
                        switchDisturb?.isChecked = true
                        setRadioEnabled(true)
                        groupDisturb?.check(R.id.radioDisturbPriority)
                    }
                    NotificationManager.INTERRUPTION_FILTER_NONE -> { // 방해금지모드 모두차단 -> 모두차단
                        // switch 및 모두차단 enabled
                        // 모두차단 radio 선택
                        switchDisturb?.isChecked = true
                        setRadioEnabled(true)
                        groupDisturb?.check(R.id.radioDisturbAll)
                    }
                }

                // switch listenr set
                switchDisturb?.setOnCheckedChangeListener(this)
                groupDisturb?.setOnCheckedChangeListener(this)
            }
        }
    }

    // The switch being off always wins over the radios, and switch on with no radio checked (-1)
    // also gives ALL. If switchDisturb is null, `null == false` is false, so the value comes from
    // the radio group.
    val selectedDisturb: Int? get() {
        if (switchDisturb?.isChecked == false) {
            return NotificationManager.INTERRUPTION_FILTER_ALL
        } else {
            val selectedRadioId: Int? = groupDisturb?.checkedRadioButtonId

            return when(selectedRadioId) {
                R.id.radioDisturbPriority-> NotificationManager.INTERRUPTION_FILTER_PRIORITY
                R.id.radioDisturbAlarm -> NotificationManager.INTERRUPTION_FILTER_ALARMS
                R.id.radioDisturbAll -> NotificationManager.INTERRUPTION_FILTER_NONE
                else -> NotificationManager.INTERRUPTION_FILTER_ALL
            }
        }
    }

    // The switch handler; Kotlin picks this overload by its CompoundButton parameter.
    @Synchronized
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        setRadioEnabled(isChecked)

        // The radio listener is detached so the check() or clearCheck() below does not report a
        // second value; each toggle reports exactly one.
        groupDisturb?.setOnCheckedChangeListener(null)

        if (isChecked) {
            // 방해금지 모드가 비활성이면서 switch를 변경하는 경우 중요허용이 기본
            groupDisturb?.check(R.id.radioDisturbPriority)

            // listener를 통해 disturb를 PRIORITY(중요허용)로 변경
            onDisturbSelectedListener?.onDisturbSelected(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        } else {
            groupDisturb?.clearCheck()

            // preset disturb value 변경
            onDisturbSelectedListener?.onDisturbSelected(NotificationManager.INTERRUPTION_FILTER_ALL)
        }

        groupDisturb?.setOnCheckedChangeListener(this)
    }

    // The radio handler. An id of -1 or any other id matches no branch, so nothing is reported.
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        when (checkedId) {
            R.id.radioDisturbAlarm -> onDisturbSelectedListener?.onDisturbSelected(NotificationManager.INTERRUPTION_FILTER_ALARMS)
            R.id.radioDisturbPriority -> onDisturbSelectedListener?.onDisturbSelected(
                NotificationManager.INTERRUPTION_FILTER_PRIORITY)
            R.id.radioDisturbAll -> onDisturbSelectedListener?.onDisturbSelected(NotificationManager.INTERRUPTION_FILTER_NONE)
        }
    }

    // setEnabled does not pass down to child views, so each direct child of the group is enabled
    // or disabled too.
    private fun setRadioEnabled(isEnabled: Boolean) {
        groupDisturb?.isEnabled = isEnabled

        val radioCount = groupDisturb?.childCount ?: 0
        for (radioIdx: Int in 0 until radioCount) {
            groupDisturb?.getChildAt(radioIdx)?.isEnabled = isEnabled
        }
    }
}
