/*
 * Shows a small dropdown of app actions (store, info, delete) for one item in a list and reports
 * the tapped action through a callback. The two public constructors pick the item kind, either an
 * ApplicationInfo or a ResolveInfo, and both pass through the private constructor. That
 * constructor inflates the layout, makes this popup the click listener of all three action views,
 * and hides delete when there is no ApplicationInfo. The caller then calls show() to drop the
 * popup below the anchor. A click forwards the item, its position and the tapped view's id, then
 * closes the popup.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.view

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil

class AppsPopupWindow : PopupWindow, View.OnClickListener {

    private val anchor: View?
    private val position: Int
    /**
     * Set only by the ApplicationInfo constructor; it also decides whether the delete action is
     * shown.
     */
    private val applicationInfo: ApplicationInfo?
    private val applicationListener: OnPopupApplicationClickListener?
    private val resolveInfo: ResolveInfo?
    private val resolveListener: OnPopupResolveClickListener?

    /**
     * constructor
     */
    constructor(context: Context,
                anchor: View?,
                position: Int,
                applicationInfo: ApplicationInfo?,
                applicationListener: OnPopupApplicationClickListener?) :
            this(context, anchor, position, applicationInfo, applicationListener, null, null)

    /**
     * constructor
     */
    constructor(context: Context,
                anchor: View?,
                position: Int,
                resolveInfo: ResolveInfo?,
                resolveListener: OnPopupResolveClickListener?) :
            this(context, anchor, position, null, null, resolveInfo, resolveListener)

    /**
     * constructor
     */
    private constructor(context: Context,
                        anchor: View?,
                        position: Int,
                        applicationInfo: ApplicationInfo?,
                        applicationListener: OnPopupApplicationClickListener?,
                        resolveInfo: ResolveInfo?,
                        resolveListener: OnPopupResolveClickListener?) :
            super(View.inflate(context, R.layout.popup_apps, null),
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewUtil.dpToPx(context, 56),
                    true) {
        // Fields are assigned before the views are wired, because the delete visibility check
        // below reads this.applicationInfo.
        this.anchor = anchor
        this.position = position
        this.applicationInfo = applicationInfo
        this.applicationListener = applicationListener
        this.resolveInfo = resolveInfo
        this.resolveListener = resolveListener

        // set view
        val view: View? = contentView
        if (view != null) {
            val storeAction: View? = view.findViewById(R.id.action_store)
            if (storeAction != null) {
                storeAction.setOnClickListener(this)
            }

            val infoAction: View? = view.findViewById(R.id.action_info)
            if (infoAction != null) {
                infoAction.setOnClickListener(this)
            }

            val deleteAction: View? = view.findViewById(R.id.action_delete)
            if (deleteAction != null) {
                // Example: the ResolveInfo constructor passes a null applicationInfo, so delete
                // becomes GONE and only store and info remain.
                deleteAction.visibility = if (this.applicationInfo == null) View.GONE else View.VISIBLE
                deleteAction.setOnClickListener(this)
            }
        }
    }

    /**
     * on click listener
     */
    override fun onClick(v: View?) {
        // application listener
        if (applicationListener != null) {
            // All three actions share this method, so actionId carries the clicked view's id
            // (action_store, action_info or action_delete), or null if v is null.
            applicationListener.onPopupApplicationClick(applicationInfo, position, v?.id)
        }
        // resolve info listener
        if (resolveListener != null) {
            // Each public constructor leaves one of the two listeners null, so at most one
            // callback fires per click before the popup is dismissed.
            resolveListener.onPopupResolveClick(resolveInfo, position, v?.id)
        }
        // dismiss
        dismiss()
    }

    /**
     * show
     */
    fun show() {
        // Opens the popup under the anchor given at construction; it must be called after
        // construction to display anything.
        showAsDropDown(anchor)
    }

    /**
     * callback on application item listener
     */
    interface OnPopupApplicationClickListener {
        fun onPopupApplicationClick(applicationInfo: ApplicationInfo?, position: Int, actionId: Int?)
    }

    /**
     * callback on resolve info item click
     */
    interface OnPopupResolveClickListener {
        fun onPopupResolveClick(resolveInfo: ResolveInfo?, position: Int, actionId: Int?)
    }
}
