/*
 * A dialog lets the user pick an icon name from a grid and hands the choice to a listener when OK
 * is pressed. The Builder collects the context, listener, optional default icon and starting name,
 * and the private constructor inflates the layout, attaches the adapter and shows the starting
 * selection. Each time the dialog is shown, the full name list is loaded on an IO thread and
 * passed to the adapter on the main thread, and dismissing disposes that load. A tap on a grid
 * cell goes through updateIcon, which sets both the preview image and the `selected` name that OK
 * reports.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut.view

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Icon
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.IconUtil
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.view.dialog.BaseDialog

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class IconSelectorDialog private constructor(builder: IconSelectorDialog.Builder) :
    BaseDialog(builder.context, ThemeUtil.getDialogSecondaryTheme(builder.context)),
    DialogInterface.OnShowListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener {
    /**
     * Inflated once; the constructor and updateIcon both find their child views inside it.
     */
    private val v =
        View.inflate(context, R.layout.dialog_icon_selector, null)
    /**
     * Holds the icon-list subscription started in onShow so onDismiss can dispose it.
     */
    private val ds = CompositeDisposable()
    /**
     * Name reported on OK; null stands for the default icon or a name that has no icon resource.
     */
    private var selected: String? = null
    private val onIconChangedListener: OnIconChangedListener?
    private val defaultIcon: Icon?
    private var adapter: IconRecyclerAdapter? = null

    init {
        setView(v)
        onIconChangedListener = builder.onIconChangedListener
        defaultIcon = builder.defaultIcon
        val rv = v.findViewById<RecyclerView>(R.id.rv)
        // Without the rv child the adapter stays null, and setIconList then has nothing to fill.
        if (rv != null) {
            rv.setItemAnimator(null)
            adapter =
                IconRecyclerAdapter(defaultIcon)
            rv.setAdapter(adapter)
        }
        // Sets the preview and `selected` from the builder's name; for example, a name with no
        // resource gives resId 0, so the default icon is shown and `selected` stays null.
        updateIcon(builder.selectedIconName)
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this)
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this)
        // The dialog itself handles show, dismiss and both buttons.
        setOnShowListener(this)
        setOnDismissListener(this)
    }

    override fun onShow(dialog: DialogInterface?) {
        // A failed load becomes setIconList(null), which leaves the grid empty instead of raising
        // an error.
        Single.fromCallable<MutableList<String>> { IconUtil.getAllIconList() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { setIconList(null) },
                onSuccess = { setIconList(it) })
            .addTo(ds)
    }

    /**
     * Disposing an unfinished load keeps its result away from the adapter once the dialog is gone;
     * the next onShow starts a new load.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        ds.clear()
    }

    private fun setIconList(list: MutableList<String>?) {
        // The default icon entry is listed first when a default icon exists
        if (list != null && defaultIcon != null) {
            // The sentinel is inserted into the loaded list itself, ahead of every real name.
            list.add(0, DEFAULT_ICON)
        }
        if (adapter != null) {
            adapter!!.setList(list)
        }
    }

    /**
     * If the layout has no image view, nothing changes, not even `selected`; otherwise the
     * DEFAULT_ICON sentinel and unresolvable names both clear `selected`, so OK then reports null.
     */
    @Synchronized
    fun updateIcon(icon: String?) {
        val iv = v.findViewById<AppCompatImageView>(android.R.id.icon)
        if (iv != null) {
            when (icon) {
                DEFAULT_ICON -> {
                    selected = null
                    iv.setImageIcon(defaultIcon)
                    return
                }

                else -> {
                    val resId = IconUtil.getIconRes(context, icon)
                    if (resId != 0) {
                        selected = icon
                        iv.setImageResource(resId)
                    } else {
                        selected = null
                        iv.setImageIcon(defaultIcon)
                    }
                }
            }
        }
    }

    /**
     * Only the positive button reports a choice; every other button returns without calling the
     * listener.
     */
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {}
            else -> return
        }
        if (onIconChangedListener != null) {
            onIconChangedListener.onIconChanged(selected)
        }
    }

    interface OnIconChangedListener {
        fun onIconChanged(icon: String?)
    }

    /**
     * Each setter returns the builder for chaining; create() reads the current values, so every
     * call builds a separate dialog.
     */
    class Builder(val context: Context) {
        var onIconChangedListener: OnIconChangedListener? = null
        var defaultIcon: Icon? = null
        var selectedIconName: String? = null

        fun create(): IconSelectorDialog {
            return IconSelectorDialog(this)
        }

        fun withOnIconChangedListener(listener: OnIconChangedListener?): Builder {
            this.onIconChangedListener = listener
            return this
        }

        fun withDefaultIcon(icon: Icon?): Builder {
            this.defaultIcon = icon
            return this
        }

        fun setSelectedIcon(iconName: String?): Builder {
            this.selectedIconName = iconName
            return this
        }
    }

    /**
     * Inner, so rows can use the dialog's context and call its updateIcon.
     */
    private inner class IconRecyclerAdapter(private val defaultIcon: Icon?) :
        RecyclerView.Adapter<IconRecyclerAdapter.Holder>() {
        private val list: MutableList<String> = ArrayList()

        /**
         * Copies the entries and then empties the caller's list; null or empty input leaves the
         * grid with no rows.
         */
        @Synchronized
        fun setList(list: MutableList<String>?) {
            this.list.clear()
            if (!list.isNullOrEmpty()) {
                this.list.addAll(list)
                list.clear()
            }
            notifyDataSetChanged()
        }

        public override fun getItemCount(): Int {
            return list.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(
                LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_icon_selector, parent, false)
            )
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // The sentinel row and names without a resource (resId 0) both show the default icon.
            when (list[position]) {
                DEFAULT_ICON -> {
                    holder.icon?.setImageIcon(defaultIcon)
                    return
                }

                else -> {
                    val resId = IconUtil.getIconRes(context, list[position])
                    if (resId == 0) {
                        holder.icon?.setImageIcon(defaultIcon)
                    } else {
                        holder.icon?.setImageResource(resId)
                    }
                }
            }
        }

        inner class Holder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
            val icon: AppCompatImageView? = v.findViewById<AppCompatImageView?>(android.R.id.icon)

            init {
                v.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // The holder's current adapter position picks the name, so the name read matches
                // the list as it stands when the tap happens.
                Func.tr { this@IconSelectorDialog.updateIcon(list[this.getAdapterPosition()]) }
            }
        }
    }

    companion object {
        /**
         * Sentinel entry meaning "use the default icon"; updateIcon turns it into a null
         * selection.
         */
        private const val DEFAULT_ICON = "DEFAULT_ICON"
    }
}
