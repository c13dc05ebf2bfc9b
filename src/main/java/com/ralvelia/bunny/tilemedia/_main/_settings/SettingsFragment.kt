/*
 * Hosts a preference screen of tile rows and wires their switch and settings clicks to dialogs and
 * activities. newInstance can pass a tile name in the arguments, and binding scrolls to that tile
 * and highlights it. Binding also sets the preset row's icon and observes the stored shortcuts,
 * keeping the five shortcut rows in sync. A shared-preferences listener is registered when the
 * view is created and removed when it is destroyed; in between, changes to "is_preset" refresh the
 * preset icon. Settings clicks dispatch on the tile: some open dialogs, others start activities
 * for a result with fixed request codes.
 */
package com.ralvelia.bunny.tilemedia._main._settings

import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.preference.Preference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia._main._info.billing.MoreItemDialogFragment
import com.ralvelia.bunny.tilemedia._main._settings.view.TilePreference
import com.ralvelia.bunny.tilemedia._main._settings.view.TilePreferenceDialog
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.IconUtil
import com.ralvelia.bunny.tilemedia.control.util.IntentUtil
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile_content.ringer_mode.RingerModeDialogFragment
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import com.ralvelia.bunny.tilemedia.view.base.BasePreferenceFragment
import io.reactivex.disposables.CompositeDisposable
import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

class SettingsFragment : BasePreferenceFragment(),
    TilePreference.OnTilePreferenceListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {

        /**
         * Also set as the tag of the created view in onCreateView.
         */
        val TAG: String = SettingsFragment::class.java.simpleName

        /**
         * With a null tile the bundle carries no tile extra, so onBindPreferences highlights
         * nothing.
         */
        fun newInstance(tile: Tiles?) =
            SettingsFragment().apply {
                arguments = Bundle().apply {
                    if (tile != null) {
                        putString(Constants.Extras.TileExtras.EXTRA_STRING_TILE, tile.name)
                    }
                }
            }
    }

    private val ds = CompositeDisposable()
    /**
     * Preference keys of the five shortcut rows. updateShorcuts copies this list on each update to
     * find rows that have no stored shortcut.
     */
    private val shortcutKeys = listOf(
        Tiles.KEY_TILE_SHORTCUT_0,
        Tiles.KEY_TILE_SHORTCUT_1,
        Tiles.KEY_TILE_SHORTCUT_2,
        Tiles.KEY_TILE_SHORTCUT_3,
        Tiles.KEY_TILE_SHORTCUT_4
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Paired with the unregister call in onDestroyView, so the listener is held only while a
        // view exists.
        PreferenceManager.getDefaultSharedPreferences(context)?.let {
            it.registerOnSharedPreferenceChangeListener(this)
        }

        return super.onCreateView(inflater, container, savedInstanceState)?.apply {
            tag = TAG
        }
    }

    override fun onCreateRecyclerView(
        inflater: LayoutInflater?,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): RecyclerView {
        return super.onCreateRecyclerView(inflater, parent, savedInstanceState).apply {
            OverScrollDecoratorHelper.setUpOverScroll(this, OverScrollDecoratorHelper.ORIENTATION_VERTICAL)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference_main_settings)

        preferenceScreen?.let {
            // Only direct children of the screen are scanned, and each TilePreference found
            // reports its clicks to this fragment.
            for (i in 0 until it.preferenceCount) {
                (it.getPreference(i) as? TilePreference)?.let {
                    it.onTilePreferenceListener = this
                }
            }
        }
    }

    override fun onBindPreferences() {
        super.onBindPreferences()

        // Sets the icon once at bind time, because the preference listener only fires on later
        // changes.
        updatePresetTile()

        // An unknown tile name is ignored
        highlightTile(
            arguments?.getString(Constants.Extras.TileExtras.EXTRA_STRING_TILE, null)
                ?.let { if (it.isBlank()) null else it }
                ?.let {
                    // valueOf throws for a name with no matching constant. Mapping that to null,
                    // like a blank name, makes highlightTile a no-op.
                    try {
                        Tiles.valueOf(it)
                    } catch (e: Exception) {
                        null
                    }
                }
        )

        // Each emission of the shortcut table re-runs updateShorcuts, so rows follow inserts and
        // deletes without a manual refresh.
        AppDatabase.getInstance(requireContext()).shortcutDao.findLiveDataAll()
            .observe(this, Observer<List<ShortcutData>?> { updateShorcuts(it) })
    }

    @Synchronized
    fun highlightTile(tile: Tiles?) {
        tile?.let {
            Func.tr {
                findPreference<TilePreference>(it.key)?.let {
                    it.highlight()
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when (key) {
            "is_preset" -> {
                updatePresetTile()
            }
        }
    }

    private fun updatePresetTile() {
        // Gear icon when preset is on, cart icon otherwise. This matches the branch taken in
        // onTileSettingsClick for VOLUME_PRESET.
        findPreference<TilePreference>(Tiles.KEY_TILE_VOLUME_PRESET)?.setSettingsIcon(run {
            return@run if (PreferenceUtil.isPreset(context))
                R.drawable.ic_settings_black_24dp else R.drawable.ic_shopping_cart_black_24dp
        })
    }

    @Synchronized
    private fun updateShorcuts(list: List<ShortcutData>?) {
        // Each stored shortcut's key is removed from a copy of shortcutKeys, so whatever remains
        // marks rows with no data. For example, data for SHORTCUT_1 and SHORTCUT_3 leaves keys 0,
        // 2 and 4 to reset. A null list resets all five.
        shortcutKeys.toMutableList().apply {
            list?.forEach { data ->
                remove(data.tile.key)
                findPreference<TilePreference>(data.tile.key)?.let {
                    it.settingsEnabled = true

                    // mutate gives this row its own drawable state, so later changes to it don't
                    // reach other users of the same drawable. If no icon is found, the row's icon
                    // is set to null.
                    val icon = IconUtil.queryIcon(it.context, data)
                        ?.loadDrawable(it.context)
                        ?.mutate()
                    it.icon = icon
                    it.dialogIcon = icon

                    val name = when (data.type) {
                        // NONE-type shortcuts show the custom label instead of their stored name.
                        ShortcutType.NONE -> getString(R.string.label_custom)
                        else -> data.name
                    }
                    it.title = name
                    it.dialogTitle = name
                }
            }

            // Keys left here have no stored shortcut and fall back to the defaults
            forEach {
                findPreference<TilePreference>(it)?.let {
                    it.settingsEnabled = false
                    // Every empty row takes SHORTCUT_0's default icon and label, so all unset
                    // shortcut rows look the same.
                    it.setIcon(Tiles.SHORTCUT_0.defaultIconRes)
                    it.setTitle(Tiles.SHORTCUT_0.defaultLabelRes)
                    it.setDialogIcon(Tiles.SHORTCUT_0.defaultIconRes)
                    it.setDialogTitle(Tiles.SHORTCUT_0.defaultLabelRes)
                }
            }

            clear()
        }
    }

    override fun onDisplayPreferenceDialog(preference: Preference?) {
        // Non-tile preferences get no dialog here, and the superclass is not called for them.
        if (preference !is TilePreference) return

        fragmentManager?.let { manager ->
            if (manager.findFragmentByTag(Constants.Tags.TAG_MAIN_DIALOG_FRAGMENT) != null) return

            // With a null tileEnabled no dialog opens. Otherwise the dialog receives the negation
            // of the current state.
            preference.tileEnabled?.let {
                TilePreferenceDialog.newInstance(this, preference.key, !it)?.let {
                    it.show(manager, Constants.Tags.TAG_MAIN_DIALOG_FRAGMENT)
                }
            }
        }
    }

    override fun onTileSwitchClick(preference: TilePreference, isEnabled: Boolean) {
        // Reuses the dialog path, so switch clicks share the single-dialog guard.
        onDisplayPreferenceDialog(preference)
    }

    override fun onTileSettingsClick(preference: TilePreference) {
        // Any exception thrown while opening a dialog or activity is caught and dropped here.
        try {
            preference.tile.let { tile ->
                when (tile) {
                    Tiles.RINGER_MODE -> {
                        fragmentManager?.let {
                            RingerModeDialogFragment.newInstance()
                                .show(it, RingerModeDialogFragment.TAG)
                        }
                    }

                    Tiles.VOLUME_PRESET -> {
                        run {
                            if (PreferenceUtil.isPreset(context)) {
                                // Preset screens use request code 9100, kept apart from the
                                // 9000–9004 shortcut codes.
                                startActivityForResult(
                                    IntentUtil.getPresetIntent(context),
                                    9100
                                )
                            } else {
                                // Reached when preset is off, matching the cart icon set in
                                // updatePresetTile.
                                fragmentManager?.let {
                                    MoreItemDialogFragment.newInstance()
                                        .show(it, MoreItemDialogFragment.TAG)
                                }
                            }
                        }
                    }

                    // Request codes run 9000 to 9004 for SHORTCUT_0 to SHORTCUT_4, so code minus
                    // 9000 is the shortcut index; SHORTCUT_3 gets 9003.
                    Tiles.SHORTCUT_0 -> onShortcutSettingsOpen(
                        tile,
                        9000
                    )

                    Tiles.SHORTCUT_1 -> onShortcutSettingsOpen(
                        tile,
                        9001
                    )

                    Tiles.SHORTCUT_2 -> onShortcutSettingsOpen(
                        tile,
                        9002
                    )

                    Tiles.SHORTCUT_3 -> onShortcutSettingsOpen(
                        tile,
                        9003
                    )

                    Tiles.SHORTCUT_4 -> onShortcutSettingsOpen(
                        tile,
                        9004
                    )

                    else -> return
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Starts the tile's shortcut setup intent; its result comes back to this fragment under
     * requestCode.
     */
    private fun onShortcutSettingsOpen(tile: Tiles, requestCode: Int) {
        startActivityForResult(
            IntentUtil.getShortcutInitIntent(context, tile),
            requestCode
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Removes the listener registered in onCreateView, so no preference change reaches a
        // fragment without a view.
        PreferenceManager.getDefaultSharedPreferences(context)?.let {
            it.unregisterOnSharedPreferenceChangeListener(this)
        }

        ds.clear()
    }

}
