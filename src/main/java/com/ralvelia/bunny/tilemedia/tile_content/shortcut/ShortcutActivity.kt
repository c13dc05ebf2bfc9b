/*
 * Edits the shortcut bound to one tile, which is named by a string extra in the intent. It loads
 * the stored record on an IO thread, fills the icon view, name field and type spinner, then shows
 * the fragment for that category. Each spinner position maps to one of four fragment tags, and the
 * fragment reports back through onShortcutChanged or onLoadFinished, which enables the confirm
 * item. Confirm takes the type and data from the current fragment, adds the icon and typed name,
 * inserts the record and closes. Every Rx subscription joins one CompositeDisposable, which is
 * cleared in onDestroy.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.bunnying.library.gtoast.GToast
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.IconUtil
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutDao
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.control.ShortcutListener
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments.BaseShortcutFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._apps.ShortcutAppsFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._bookmarks.ShortcutBookmarksFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._etc.ShortcutEtcFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.fragments._settings.ShortcutSettingsFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.view.IconSelectorDialog
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.view.ShortcutIconView
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.view.ShortcutSpinner
import com.ralvelia.bunny.tilemedia.view.base.BaseActivity
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbarLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class ShortcutActivity : BaseActivity(),
        View.OnClickListener,
        Toolbar.OnMenuItemClickListener,
        IconSelectorDialog.OnIconChangedListener,
        ShortcutSpinner.OnItemSelectedListener,
        ShortcutListener.OnShortcutChangedListener
{
    /*
    리소스 관리
     */
    private val ds = CompositeDisposable()

    /*
    변수
     */
    private var tile : Tiles? = null
    // Fetched from the database singleton on first read and then cached. If it stays null, every
    // load and save below is skipped through the safe calls.
    private var dao : ShortcutDao? = null
        get() {
            if (field == null) {
                field = AppDatabase.getInstance(this).shortcutDao
            }
            return field
        }
    private var isLoadFinish = false

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        val context = applicationContext
        setTheme(ThemeUtil.getActivityTheme(context))
        setContentView(R.layout.activity_shortcut)
        // Orientation can be null here; updateLayout changes nothing unless it is portrait or
        // landscape.
        updateLayout(resources?.configuration?.orientation)
        findViewById<BaseToolbar>(R.id.toolbar)?.let {
            it.setNavigationOnClickListener { onBackPressed() }
            it.setOnMenuItemClickListener(this)
            // Confirm stays off until the shown fragment calls onLoadFinished or
            // onShortcutChanged.
            setConfirmEnabled(false)
        }
        findViewById<ShortcutIconView>(R.id.imageViewShortcutIcon)?.setOnClickListener(this)
        findViewById<AppCompatEditText>(R.id.input)?.let {
            it.imeOptions = EditorInfo.IME_ACTION_DONE
            it.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        }
        resources?.getStringArray(R.array.custom_mode)?.let { items ->
            findViewById<ShortcutSpinner>(R.id.spinner)?.let {
                val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, items)
                it.adapter = adapter
                it.onItemSelectedListener = this
            }
        }
        // The launch intent goes through the same path as later intents, so both reach refresh.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?)
    {
        super.onNewIntent(intent)
        refresh(intent?.extras)
    }

    private fun refresh(extras: Bundle?)
    {
        // The extra must be a Tiles enum name. A missing or blank value gives null, and an unknown
        // name makes valueOf throw, which also gives null, so the activity finishes.
        val tile = try {
            extras
                ?.getString(Constants.Extras.TileExtras.EXTRA_STRING_TILE, null)
                ?.let { if (it.isNotBlank()) Tiles.valueOf(it) else null }
        } catch (e: Exception) { null }
        if (tile == null) {
            finish()
            return
        }
        this.tile = tile
        dao?.getByTile(tile)
                ?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribe({ initWithShortcutData(tile, it) }, {
                    // A failed query is handled like a missing record, so the editor falls back to
                    // the default shortcut.
                    initWithShortcutData(tile, null)
                })?.addTo(ds)
    }

    private fun initWithShortcutData(tile : Tiles, data : ShortcutData?)
    {
        // A missing record or type NONE becomes an APPS_DRAWER shortcut with that type's default
        // label and no icon or data.
        val shortcutData = if (data == null || data.type == ShortcutType.NONE) {
            val defaultType = ShortcutType.APPS_DRAWER
            ShortcutData(tile, defaultType, null, getString(defaultType.defaultLabelRes), null, null)
        } else { data }
        findViewById<ShortcutIconView>(R.id.imageViewShortcutIcon)?.updateIcon(shortcutData.type, shortcutData.name, shortcutData.icon)
        findViewById<AppCompatEditText>(R.id.input)?.setText(shortcutData.name)
        // Must stay in step with spinnerPositionToFragmentTag and the custom_mode array order. For
        // example, ETC_SCREENSHOT gives 3, which maps to ShortcutEtcFragment; APPS_DRAWER and any
        // unlisted type give 0.
        val spinnerIndex = when (shortcutData.type) {
            ShortcutType.SETTINGS -> 1
            ShortcutType.BOOKMARKS -> 2
            ShortcutType.ETC_CAMERA, ShortcutType.ETC_VIDEO, ShortcutType.ETC_SCREENSHOT -> 3
            else -> { 0 }
        }
        findViewById<ShortcutSpinner>(R.id.spinner)?.setSelection(spinnerIndex, false, false, false)
        val fragmentTag = spinnerPositionToFragmentTag(spinnerIndex)
        // Passes the loaded record, not the built default. When there is no record, data is null,
        // so the fragment is replaced only if its tag is not already present.
        switchFragment(fragmentTag, data)
    }

    override fun onMenuItemClick(item: MenuItem?) : Boolean
    {
        if (item?.itemId == R.id.action_ok) {
            // A lookup failure or a fragment that is not a BaseShortcutFragment gives null, and
            // then the tap saves nothing.
            val fragment = try {
                supportFragmentManager.findFragmentById(R.id.layoutShortcutFragment)
            } catch (e: Exception) { null } as? BaseShortcutFragment
            // A null result from the fragment also saves nothing, and the confirm item keeps its
            // state.
            fragment?.createShortcutSimpleData()?.let { data ->
                tile?.let {
                    // Disabled before the insert so a second tap cannot queue another save while
                    // the first one runs; a failed insert enables it again.
                    setConfirmEnabled(false)
                    val type = data.type
                    val icon = findViewById<ShortcutIconView>(R.id.imageViewShortcutIcon)?.iconName
                    val name = findViewById<AppCompatEditText>(R.id.input)?.text?.toString()
                    // Type and payload come from the fragment; icon and name come from this
                    // screen's views. Either can be null.
                    val shortcutData = ShortcutData(it, type, icon, name, data.data, data.datas)
                    dao?.insert(shortcutData)
                            ?.subscribeOn(Schedulers.io())
                            ?.observeOn(AndroidSchedulers.mainThread())
                            ?.subscribeBy(onError = {
                                // A failed save says so and keeps the editor open with its edits.
                                GToast.Builder(this).error(R.string.message_failure).shot()
                                setConfirmEnabled(true)
                            }, onComplete = {
                                GToast.Builder(this)
                                        .success(getString(R.string.save) + " (" + getString(R.string.label_custom) +")", Gravity.CENTER)
                                        .shot()
                                finish()
                            })
                            ?.addTo(ds)
                }
            }
        }
        // Returns true for every item, so the click always counts as handled.
        return true
    }

    override fun onClick(v: View?)
    {
        // Drops focus from the name field before the icon dialog opens.
        findViewById<AppCompatEditText>(R.id.input)?.clearFocus()
        when (v?.id) {
            R.id.imageViewShortcutIcon -> {
                val view = v as ShortcutIconView
                // The default icon is looked up from the view's current type and name, and the
                // current custom icon is preselected. If create returns null, no dialog is shown.
                val d = IconSelectorDialog.Builder(this)
                        .withDefaultIcon(IconUtil.queryDefaultIcon(this, view.shortcutType, view.name))
                        .setSelectedIcon(view.iconName)
                        .withOnIconChangedListener(this)
                        .create()
                d?.let { showDialog(it) }
            }
        }
    }

    override fun onItemSelected(position: Int, fromUser: Boolean)
    {
        val fragmentTag = spinnerPositionToFragmentTag(position)
        // No data is passed, so choosing the category already on screen keeps its fragment and
        // state.
        switchFragment(fragmentTag)
    }

    // Fragment callback for a picked shortcut. It clears any custom icon back to the type's
    // default, copies the name into the field and enables confirm.
    override fun onShortcutChanged(type: ShortcutType, name: String?)
    {
        findViewById<ShortcutIconView>(R.id.imageViewShortcutIcon)?.updateIcon(type, name, null)
        findViewById<AppCompatEditText>(R.id.input)?.setText(name)
        onLoadFinished()
    }

    override fun onLoadFinished()
    {
        isLoadFinish = true
        setConfirmEnabled(true)
    }

    /*
    IconSelectorDialog.OnIconChangedListener
     */
    override fun onIconChanged(icon: String?)
    {
        findViewById<ShortcutIconView>(R.id.imageViewShortcutIcon)?.updateIcon(icon)
    }

    @Synchronized
    private fun switchFragment(tag : String?, data : ShortcutData? = null)
    {
        if (tag?.isNotEmpty() == true) {
            // A fragment is replaced when its tag is absent or when loaded data comes with the
            // call. The second case lets a new intent refresh a fragment of the same category.
            if (supportFragmentManager.findFragmentByTag(tag) == null || data != null) {
                // Each replacement turns confirm off until the new fragment calls back.
                setConfirmEnabled(false)
                val transaction = supportFragmentManager.beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                when (tag) {
                    ShortcutAppsFragment.TAG -> {
                        transaction.replace(R.id.layoutShortcutFragment, ShortcutAppsFragment.newInstance(data), ShortcutAppsFragment.TAG)
                                .commitAllowingStateLoss()
                    }
                    ShortcutSettingsFragment.TAG -> {
                        transaction.replace(R.id.layoutShortcutFragment, ShortcutSettingsFragment.newInstance(data), ShortcutSettingsFragment.TAG)
                                .commitAllowingStateLoss()
                    }
                    ShortcutBookmarksFragment.TAG -> {
                        transaction.replace(R.id.layoutShortcutFragment, ShortcutBookmarksFragment.newInstance(data), ShortcutBookmarksFragment.TAG)
                                .commitAllowingStateLoss()
                    }
                    ShortcutEtcFragment.TAG -> {
                        transaction.replace(R.id.layoutShortcutFragment, ShortcutEtcFragment.newInstance(data), ShortcutEtcFragment.TAG)
                                .commitAllowingStateLoss()
                    }
                }
            }
        }
    }

    @Synchronized
    private fun setConfirmEnabled(isEnabled: Boolean)
    {
        // Does nothing if the toolbar menu has no action_ok item yet.
        findViewById<BaseToolbar>(R.id.toolbar)?.menu?.findItem(R.id.action_ok)?.let {
            it.isEnabled = isEnabled
        }
    }

    private fun spinnerPositionToFragmentTag(position: Int) : String
    {
        // Any position outside 0 to 3 falls back to the apps fragment.
        return when (position) {
            0 -> ShortcutAppsFragment.TAG
            1 -> ShortcutSettingsFragment.TAG
            2 -> ShortcutBookmarksFragment.TAG
            3 -> ShortcutEtcFragment.TAG
            else -> ShortcutAppsFragment.TAG
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration)
    {
        super.onConfigurationChanged(newConfig)
        updateLayout(newConfig.orientation)
    }

    @Synchronized
    fun updateLayout(orientation : Int?)
    {
        val context = applicationContext
        findViewById<LinearLayout>(R.id.frame)?.let {
            when (orientation) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    // Portrait stacks the app bar above the content at full width.
                    it.orientation = LinearLayout.VERTICAL
                    findViewById<BaseToolbarLayout>(R.id.appBar)?.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    it.orientation = LinearLayout.HORIZONTAL
                    // Landscape places the app bar beside the content, 300dp wide and full height.
                    findViewById<BaseToolbarLayout>(R.id.appBar)?.layoutParams = LinearLayout.LayoutParams(ViewUtil.dpToPx(context, 300), LinearLayout.LayoutParams.MATCH_PARENT)
                }
            }
        }
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Disposes pending loads and inserts so their callbacks do not run on a destroyed
        // activity.
        ds.clear()
    }
}
