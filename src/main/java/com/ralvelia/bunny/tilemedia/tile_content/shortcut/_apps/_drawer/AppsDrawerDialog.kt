/*
 * A full-height bottom sheet that lists launchable apps in a grid and lets the user open an app,
 * its details screen or its store page. Each time it is shown, it loads the ResolveInfo list on an
 * IO thread with RxJava and gives the result to the inner DrawerAdapter. The subscription is held
 * in ds, which is cleared on dismiss along with the banner ad. The flag isAds, set once in init
 * from PreferenceUtil.isPro, drives the banner, the list's bottom padding and the visibility of
 * the pro menu entry. A tap on a row launches that app, while a long press opens an
 * AppsPopupWindow that reports back through onPopupResolveClick; each launch path cancels the
 * dialog afterwards.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps._drawer

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.DialogInterface.OnDismissListener
import android.content.DialogInterface.OnShowListener
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.view.AppsPopupWindow
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._apps.view.AutoFitLayoutManager
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.AppsUtil
import com.ralvelia.bunny.tilemedia.view.base.BaseBottomSheetDialog
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

/**
 * The content view is inflated with a null parent and then attached through setContentView, which
 * is why the InflateParams lint warning is suppressed.
 */
@SuppressLint("InflateParams")
class AppsDrawerDialog(context: Context) : BaseBottomSheetDialog(
    context = context,
    isMatchParent = true,
    style = ThemeUtil.getBottomSheetSecondaryTheme(context)
), OnShowListener, OnDismissListener, PopupMenu.OnMenuItemClickListener,
    AppsPopupWindow.OnPopupResolveClickListener {

    companion object {
        val TAG = AppsDrawerDialog::class.java.simpleName
    }

    private val v = View.inflate(context, R.layout.dialog_apps_drawer, null)
    /**
     * Assigned as the last step of init and read by DrawerAdapter while binding; if it is null,
     * rows are bound without a label or an icon.
     */
    val pm: PackageManager?
    private var popup: AppsPopupWindow? = null
    /**
     * Holds the app-list load so onDismiss can cancel it; clear() leaves the container reusable,
     * so a later show can add a new load.
     */
    private val ds = CompositeDisposable()
    /**
     * Stays false when the layout has no adView, because the only assignment happens inside that
     * view's apply block.
     */
    private var isAds = false

    // ****************************  Initialization  **************************** //

    init {
        // Constructor context; inside the view scopes below "context" is the view's own
        val ctx = context
        setContentView(v)
        v.findViewById<BaseToolbar>(R.id.toolbar)?.apply {
            setNavigationOnClickListener { cancel() }
            // Returns true for every toolbar item, so all of them count as handled even though
            // only action_more does anything.
            setOnMenuItemClickListener { item ->
                if (item?.itemId == R.id.action_more) {
                    // Get more view
                    v.findViewById<View>(R.id.action_more)?.apply {
                        // Any exception thrown while building or showing the overflow menu is
                        // swallowed, so the tap does nothing instead of crashing.
                        try {
                            PopupMenu(
                                context,
                                this,
                                Gravity.END,
                                R.attr.actionOverflowMenuStyle,
                                0
                            ).apply {
                                // Inflate the popup using our XML menu.
                                inflate(R.menu.menu_dialog_drawer)
                                // Read at click time, so the remove-ads entry appears only while
                                // the banner is in use.
                                menu.findItem(R.id.action_pro)?.isVisible = isAds
                                setOnMenuItemClickListener(this@AppsDrawerDialog)
                            }.menu.run {
                                // The PopupMenu itself is never shown; it only inflates the menu
                                // and holds the click listener. MenuPopupHelper shows that same
                                // menu anchored to the action_more view, which makes
                                // setForceShowIcon possible.
                                MenuPopupHelper(
                                    ctx,
                                    this as MenuBuilder,
                                    this@apply,
                                    true,
                                    R.attr.actionOverflowMenuStyle,
                                    0
                                ).apply {
                                    gravity = Gravity.END
                                    setForceShowIcon(true)
                                    show()
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
                true
            }
        }
        // Ads
        v.findViewById<AdView>(R.id.adView)?.apply {
            // Setup visible
            isAds = if (PreferenceUtil.isPro(ctx)) {
                visibility = View.GONE
                false
            } else {
                visibility = View.VISIBLE
                true
            }
            // Setup ads
            if (isAds) {
                // If the user leaves the app from the ad, the drawer closes.
                adListener = object : AdListener() {
                    override fun onAdLeftApplication() {
                        super.onAdLeftApplication()
                        cancel()
                    }
                }
                // Runs on every construction of a non-pro dialog, just before the first ad
                // request.
                MobileAds.initialize(ctx)
                loadAd(AdRequest.Builder().build())
            }
        }
        // Recycler
        v.findViewById<RecyclerView>(R.id.recycler)?.apply {
            layoutManager = AutoFitLayoutManager(ctx)
            // With ads, the bottom padding leaves room for the banner; for example, 60dp is 180px
            // at density 3. Without ads, the value 10 is in raw pixels, not dp.
            setPaddingRelative(
                paddingStart, paddingTop, paddingEnd,
                if (isAds) ViewUtil.dpToPx(ctx, 60)
                else 10
            )
        }
        // Listeners
        setOnShowListener(this)
        // The dialog is its own show and dismiss listener, so each show triggers a fresh load in
        // onShow.
        setOnDismissListener(this)
        // Prepare
        pm = context.packageManager
    }

    // ****************************  Implements  **************************** //

    override fun onShow(dialog: DialogInterface?) {
        // Progress
        findViewById<ContentLoadingProgressBar>(R.id.progress)?.show()
        // Task
        Single.fromCallable { AppsUtil.loadResolveInfoList(context) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    findViewById<RecyclerView>(R.id.recycler)?.adapter = null
                    findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
                },
                onSuccess = { list ->
                    findViewById<RecyclerView>(R.id.recycler)?.adapter = DrawerAdapter(list)
                    findViewById<ContentLoadingProgressBar>(R.id.progress)?.hide()
                })
            .addTo(ds)
    }

    /**
     * Clearing ds stops a pending load, so its callbacks never touch views after the dialog is
     * gone. The AdView is destroyed here rather than hidden.
     */
    override fun onDismiss(dialog: DialogInterface?) {
        ds.clear()
        findViewById<AdView>(R.id.adView)?.destroy()
    }

    /**
     * Returns true for any item; ids other than pro and main are ignored and leave the dialog
     * open.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.action_pro -> {
                // Opens the main screen with the remove-ads string as an argument, then closes the
                // drawer.
                startNewActivity(IntentUtil.getMainIntent(context, context.getString(R.string.p_remove_ads)))
                cancel()
            }
            R.id.action_main -> {
                startNewActivity(IntentUtil.getMainIntent(context))
                cancel()
            }
        }
        return true
    }

    /**
     * Both actions go through the private launchers, which cancel the dialog; the position
     * parameter is unused.
     */
    override fun onPopupResolveClick(info: ResolveInfo?, position: Int, id: Int?) {
        when (id) {
            R.id.action_store -> {
                launchStore(info)
            }
            R.id.action_info -> {
                launchInfo(info)
            }
        }
    }

    // ****************************  Method  **************************** //

    @Synchronized
    fun launchApp(info: ResolveInfo?) {
        // The call is synchronized on the dialog instance. cancel() runs even when no package name
        // can be read from info.
        Func.tr { info?.activityInfo?.applicationInfo?.packageName?.also { pkg -> startNewActivity(IntentUtil.Apps.getLaunchIntent(context, pkg)) } }
        cancel()
    }

    @Synchronized
    private fun launchInfo(info: ResolveInfo?) {
        Func.tr { info?.activityInfo?.applicationInfo?.packageName?.also { pkg -> IntentUtil.Apps.getDetailsIntent(pkg)?.also { startNewActivity(it) } } }
        cancel()
    }

    @Synchronized
    private fun launchStore(info: ResolveInfo?) {
        Func.tr {
            info?.activityInfo?.applicationInfo?.packageName?.also { pkg ->
                try {
                    // If starting the store intent throws, for example because no store app can
                    // handle it, the web version of the store intent is started instead.
                    startNewActivity(IntentUtil.Apps.getStoreIntent(pkg))
                } catch (e: Exception) {
                    startNewActivity(IntentUtil.Apps.getStoreWebIntent(pkg))
                }
            }
        }
        cancel()
    }

    private fun startNewActivity(intent: Intent?) {
        // FLAG_ACTIVITY_NEW_TASK is added because the dialog's context is not required to be an
        // Activity, and starting an activity from any other context needs a new task.
        context.startActivity(intent?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
    }

    // ****************************  Class  **************************** //

    inner class DrawerAdapter(list: List<ResolveInfo>?) :
        RecyclerView.Adapter<DrawerAdapter.Holder>() {

        val list: List<ResolveInfo>

        init {
            // A null list becomes an empty one, so getItemCount returns 0 and the grid shows
            // nothing.
            this.list = list ?: ArrayList()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_apps, parent, false))

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            Func.tr {
                list[position].run {
                    // This local pm shadows the dialog field; when the field is null the row keeps
                    // whatever it showed before.
                    pm?.also { pm ->
                        holder.label?.text = loadLabel(pm)
                        holder.icon?.let { img ->
                            AppsUtil.getIconUri(this)?.also {
                                // Icons are not cached on disk and are decoded at 100px, keeping
                                // memory low for a long app list; rows with no icon URI are
                                // cleared, so a recycled row drops the previous app's icon.
                                Glide.with(context)
                                    .load(it)
                                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                                    .override(100)
                                    .fitCenter()
                                    .into(img)
                            } ?: Glide.with(context).clear(img)
                        }
                    }
                }
            }
        }

        /**
         * An inner class of the adapter, so it reads the adapter's list and the dialog's popup and
         * listeners directly.
         */
        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener,
            View.OnLongClickListener {

            val icon: AppCompatImageView?
            val label: AppCompatTextView?

            init {
                // The item_apps layout must use the framework ids icon and text1; if either view
                // is missing, the field is null and binding skips it.
                icon = itemView.findViewById(android.R.id.icon)
                label = itemView.findViewById(android.R.id.text1)
                itemView.setOnClickListener(this)
                itemView.setOnLongClickListener(this)
            }

            override fun onClick(v: View) {
                Func.tr {
                    launchApp(list[adapterPosition])
                }
            }

            override fun onLongClick(v: View): Boolean {
                // Only one popup is open at a time: the previous one is dismissed before the new
                // one is stored in popup.
                popup?.dismiss()
                try {
                    AppsPopupWindow(
                        context,
                        icon,
                        adapterPosition,
                        list[adapterPosition],
                        this@AppsDrawerDialog
                    ).also { popup = it }.show()
                } catch (e: Exception) {
                }
                // Consuming the long press keeps onClick from also firing and launching the app.
                return true
            }
        }
    }
}
