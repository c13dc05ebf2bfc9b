/*
 * Shows a dialog for choosing the screen-off timeout in milliseconds, with a list of preset values
 * and a free text field that are kept in step. Tapping a preset writes its number into the field,
 * and each edit of the field is parsed, checked against the range 10000 to 3600000 and matched
 * back to a preset row. OK reads the field once more and writes a value in range to the system
 * screen-off timeout setting. A toast then reports the result, and either button closes the
 * dialog.
 */
package com.ralvelia.bunny.tilemedia.tile_content.sleep

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.bunnying.library.gtoast.GToast
import com.google.android.material.textfield.TextInputEditText
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.dialog.BaseDialog

class SleepDialog(context: Context, current: Int) : BaseDialog(context), DialogInterface.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {
    private val view: View
    /**
     * Holds the list adapter so the handlers can look up preset positions and names.
     */
    private var adapter: SleepListAdapter? = null
    /**
     * Holds the field's normal text colours so they can be put back after an out-of-range value
     * has turned the text red.
     */
    private var textColor: ColorStateList = ColorStateList.valueOf(Color.BLACK)

    init {
        //button
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this)
        //view
        view = View.inflate(context, R.layout.dialog_sleep, null)
        setView(view)
        //toolbar
        view.findViewById<BaseToolbar>(R.id.toolbar)?.apply {
            setOnMenuItemClickListener {
                if (it.itemId == R.id.action_main) {
                    // The new-task flag lets the activity start even when the dialog's context is
                    // not an Activity.
                    startActivity(IntentUtil.getMainIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    cancel()
                }
                // Returns true for every menu item, so every click counts as handled, including
                // one that does nothing.
                true
            }
        }
        //listView
        view.findViewById<ListView>(R.id.listViewSleep)?.apply {
            this@SleepDialog.adapter = SleepListAdapter(context)
            this.adapter = this@SleepDialog.adapter
            onItemClickListener = this@SleepDialog
            try {
                // A current value that is not a preset gives -1, and then no row is checked.
                val position = this@SleepDialog.adapter?.getItemPosition(current) ?: -1
                if (position >= 0) {
                    setItemChecked(position, true)
                }
            } catch (_: Exception) {
            }
        }
        //input
        view.findViewById<TextInputEditText>(R.id.input)?.apply {
            textColor = textColors
            // The text is set before the watcher is added at the next line, so this first value is
            // not checked and never starts out red or with OK disabled.
            setText(current.toString())
            addTextChangedListener(this@SleepDialog)
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        findViewById<ListView>(R.id.listViewSleep)?.apply {
            // Reads the list's checked position instead of the clicked position; in single-choice
            // mode the tapped row should already be the checked one.
            val checked = checkedItemPosition
            this@SleepDialog.adapter?.apply {
                val time = getItem(checked)
                if (time != null) {
                    this@SleepDialog.findViewById<TextInputEditText>(R.id.input)?.apply {
                        // Setting the text fires afterTextChanged, which checks the same row again
                        // and turns the OK button on.
                        setText(time.toString())
                        if (hasFocus()) {
                            // Moves the cursor to the end so the user can keep typing after the
                            // new value.
                            setSelection(text?.length ?: 0)
                        }
                    }
                }
            }
        }
    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null) return
        // Text that does not parse, such as an empty field, leaves -1, which falls outside the
        // range.
        var time = -1
        try {
            time = s.toString().toInt()
        } catch (_: Exception) {
        }
        // For example, "30000" is in range and checks row 1, while "5000" turns the text red and
        // disables OK.
        if (10000 <= time && 3600000 >= time) {
            findViewById<TextInputEditText>(R.id.input)?.apply {
                setTextColor(textColor)
            }
            adapter?.apply {
                // A value in range that is not a preset, such as 45000, gives position -1.
                val position = getItemPosition(time)
                findViewById<ListView>(R.id.listViewSleep)?.apply {
                    setItemChecked(position, true)
                }
            }
            getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = true
        } else {
            findViewById<TextInputEditText>(R.id.input)?.apply {
                setTextColor(Color.RED)
            }
            findViewById<ListView>(R.id.listViewSleep)?.apply {
                val checked = checkedItemPosition
                // Unchecks whichever row was checked, so no preset looks selected while the text
                // is invalid.
                setItemChecked(checked, false)
            }
            getButton(DialogInterface.BUTTON_POSITIVE).isEnabled = false
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                val input = findViewById<TextInputEditText>(R.id.input)?.text
                var time = -1
                try {
                    // The value is parsed again, because OK can be pressed when no edit has run
                    // the range check.
                    time = input.toString().toInt()
                } catch (_: Exception) {
                }
                if (10000 <= time && 3600000 >= time) {
                    try {
                        // Writing to system settings can throw, for example without write-settings
                        // permission; the catch below then shows an error toast.
                        Settings.System.putInt(context.contentResolver, Settings.System.SCREEN_OFF_TIMEOUT, time)
                        // Uses the preset's label when the value is a preset, and a plain
                        // millisecond number otherwise.
                        val presets = adapter?.takeIf { it.isItem(time) }
                        if (presets != null) {
                            val name = presets.getItemName(time)
                            GToast.Builder(context)
                                    .success(name, null)
                                    .setIcon(R.drawable.ic_sleep_black_24dp)
                                    .shot()
                        } else {
                            GToast.Builder(context)
                                    .success("$time ms", null)
                                    .setIcon(R.drawable.ic_sleep_black_24dp)
                                    .shot()
                        }
                    } catch (_: Exception) {
                        GToast.Builder(context)
                                .error(R.string.message_failure, null)
                                .setIcon(R.drawable.ic_sleep_black_24dp)
                                .shot()
                    }
                }
            }
        }
        // Closes the dialog after either button, whether or not anything was saved.
        dialog?.cancel()
    }

    /**
     * The default list gives the seven preset timeouts in milliseconds; its order sets the row
     * positions used by the lookups below.
     */
    private inner class SleepListAdapter(context: Context, val list: MutableList<Int> = mutableListOf(15000, 30000, 60000, 120000, 300000, 600000, 1800000)) :
            ArrayAdapter<Int>(context, android.R.layout.simple_list_item_single_choice, list) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val itemView = super.getView(position, convertView, parent)
            itemView.findViewById<TextView>(android.R.id.text1)?.apply {
                // Replaces the default text of each row with its readable label.
                text = getItem(position)?.let { time -> getItemName(time) } ?: ""
            }
            return itemView
        }

        /**
         * For example, 120000 becomes "2" plus the minutes string. Any value that is not a preset
         * gives an empty string.
         */
        fun getItemName(time: Int): String {
            return when (time) {
                15000 -> 15.toString() + context.getString(R.string.time_second)
                30000 -> 30.toString() + context.getString(R.string.time_second)
                60000 -> 1.toString() + context.getString(R.string.time_minute)
                120000 -> 2.toString() + context.getString(R.string.time_minutes)
                300000 -> 5.toString() + context.getString(R.string.time_minutes)
                600000 -> 10.toString() + context.getString(R.string.time_minutes)
                1800000 -> 30.toString() + context.getString(R.string.time_minutes)
                else -> ""
            }
        }

        fun isItem(time: Int): Boolean {
            return list.contains(time)
        }

        fun getItemPosition(time: Int): Int {
            return list.indexOf(time)
        }
    }
}
