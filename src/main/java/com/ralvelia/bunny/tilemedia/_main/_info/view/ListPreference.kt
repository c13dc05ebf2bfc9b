/*
 * Shows a list preference's stored value as text in the row's widget area. Each constructor swaps
 * in the widget_text layout, and binding then writes the persisted string into that layout's text1
 * view.
 */
package com.ralvelia.bunny.tilemedia._main._info.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import com.ralvelia.bunny.tilemedia.R

class ListPreference : androidx.preference.ListPreference {

    constructor(context: Context?) : super(context) {
        this.widgetLayoutResource = R.layout.widget_text
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        this.widgetLayoutResource = R.layout.widget_text
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.widgetLayoutResource = R.layout.widget_text
    }

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        this.widgetLayoutResource = R.layout.widget_text
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        // Runs after the superclass bind so the widget view already exists. It shows the raw
        // persisted value, not the entry's display label. If the holder or view is missing, it
        // does nothing.
        holder?.itemView?.findViewById<TextView>(android.R.id.text1)?.text = getPersistedString("")
    }

}
