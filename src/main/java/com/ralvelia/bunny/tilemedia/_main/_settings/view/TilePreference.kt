/*
 * Shows one quick-settings tile as a preference row with an on/off switch and an optional settings
 * icon, where the tile's state is its component's enabled setting rather than a stored preference
 * value. The init block resolves the tile from the preference key, reads the component state from
 * PackageManager, and hides the row when that state cannot be read. onBindViewHolder sends switch
 * and settings-icon clicks to onTilePreferenceListener. A confirmed change comes back through
 * persistBoolean, which flips the component and, for shortcut tiles being disabled, deletes that
 * tile's shortcuts from the Room database on the io scheduler. highlight() sets a one-shot flag
 * that the next bind turns into a background animation, and onDetached clears the pending database
 * work.
 */
package com.ralvelia.bunny.tilemedia._main._settings.view

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.preference.DialogPreference
import androidx.preference.PreferenceViewHolder

import com.bunnying.library.gtoast.GToast
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.ViewUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.view.animator.BackgroundAnimator

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers

/**
 * 타일 활성화 스위치와 설정 아이콘을 제공하는 Preference
 */
class TilePreference(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
    defStyleRes: Int
) : DialogPreference(context, attrs, defStyleAttr, defStyleRes) {
    companion object {
        val TAG: String = TilePreference::class.java.simpleName
    }

    /**
     * The switch callback passes the toggle's isChecked at click time. The settings callback fires
     * only while the settings icon is selected, which mirrors settingsEnabled.
     */
    interface OnTilePreferenceListener {
        fun onTileSwitchClick(preference: TilePreference, isEnabled: Boolean)
        fun onTileSettingsClick(preference: TilePreference)
    }
    /**
     * Set once in init; a key that Tiles.keyOf does not resolve falls back to Tiles.SYNC.
     */
    val tile : Tiles
    /**
     * Null means the component state could not be read (no context or PackageManager). The row is
     * then hidden and persistBoolean ignores every value.
     */
    var tileEnabled: Boolean? = null

    /**
     * Holds shortcut-deletion subscriptions started by setTileEnabled; it is cleared in
     * onDetached.
     */
    private val ds = CompositeDisposable()

    /**
     * The default is replaced in init by the tile's own icon, and setSettingsIcon can replace it
     * again.
     */
    @DrawableRes
    private var settingsIconRes  : Int = R.drawable.ic_settings_black_24dp
    
    /// 설정 아이콘 클릭 허용 여부
    var settingsEnabled = true
    /// 현재 하이라이트 적용 상태의 유무
    private var isHighlight = false

    /// 설정 아이콘 및 스위치 클릭 시 함수 리스너
    var onTilePreferenceListener: TilePreference.OnTilePreferenceListener? = null

    init {
        tile = Tiles.keyOf(key) ?: Tiles.SYNC 
        settingsIconRes = tile.settingsIconRes

        tileEnabled = isTileEnabled()
        
        isVisible = tileEnabled != null

        // The widget layout is searched for layoutToggle, toggle and icon1 at bind time; any view
        // that is missing is skipped by the ?.run calls.
        widgetLayoutResource = R.layout.preference_widget_tile
    }

    /**
     * 생성자
     */
    constructor(context: Context) : this(context, null)

    /**
     * 특정 타입의 레이아웃에서 생성 시 사용
     */
    constructor(context: Context, attrs: AttributeSet?) : this(
        context,
        attrs,
        R.attr.dialogPreferenceStyle
    )

    /**
     * 특정 스타일을 갖는 생성자
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : this(
        context,
        attrs,
        defStyleAttr,
        0
    )

    /**
     * 최종 레이아웃 작성 후
     */
    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)

        // Only an exact true enables the icon and title, so a null state shows as disabled.
        val isEnabledLayout = tileEnabled == true

        holder?.itemView?.run {
            // The row itself takes no clicks, so only the switch area and the settings icon react.
            // The listener is reset because rows are rebound.
            setOnClickListener(null)
            isClickable = false
            isFocusable = false

            /// 타이틀 아이콘
            findViewById<ImageView>(android.R.id.icon)?.run {
                val size = ViewUtil.dpToPx(context, 24)
                layoutParams?.apply {
                    width = size
                    height = size
                }

                imageTintList = ContextCompat.getColorStateList(
                    context,
                    R.color.selector_color_icon
                )

                isEnabled = isEnabledLayout
            }

            /// 타이틀
            findViewById<TextView>(android.R.id.title)?.run {
                isEnabled = isEnabledLayout
            }

            /// 설정 아이콘
            findViewById<AppCompatImageView>(android.R.id.icon1)?.run {
                imageTintList = ContextCompat.getColorStateList(
                    context,
                    R.color.selector_color_icon_with_selected
                )

                if (tile.hasSettings()) {
                    setImageResource(settingsIconRes)
                    // The settings icon is shown only while the tile is enabled.
                    visibility =  if (tileEnabled == true) View.VISIBLE else View.GONE
                    // The selected state drives both the tint selector and the click branch below:
                    // selected calls the listener, unselected shows a toast.
                    isSelected = settingsEnabled

                    setOnClickListener {
                        if (isSelected)
                            onTilePreferenceListener?.onTileSettingsClick(this@TilePreference)
                        else
                            GToast.Builder(context)
                                .info(R.string.shortcut_no_item)
                                .shot()
                    }
                } else {
                    visibility = View.GONE
                    // The listener is cleared so a rebound view keeps no handler from a tile that
                    // had settings.
                    setOnClickListener(null)
                }
            }

            /// 스위치
            findViewById<View>(R.id.layoutToggle)?.run {
                var toggle: SwitchMaterial? = null
                // The switch is looked up from the whole row, not from inside layoutToggle.
                holder.itemView.findViewById<SwitchMaterial>(android.R.id.toggle)?.run {
                    // With a null state the switch keeps whatever checked state it already had.
                    tileEnabled?.let {
                        isChecked = it
                    }

                    toggle = this
                }

                // The container's click reports the switch's current checked state and does not
                // change it here; the listener decides what happens next.
                setOnClickListener {
                    toggle?.run {
                        onTilePreferenceListener?.onTileSwitchClick(this@TilePreference, isChecked)
                    }
                }
            }

            /// 하이라이트 적용
            if (isHighlight) {
                // The flag is reset before animating, so each highlight() call animates once
                // rather than on every later rebind.
                isHighlight = false
                try {
                    // The background flashes the accent colour after a 500 ms delay for 500 ms
                    // with one repeat. Exceptions are swallowed so that binding continues.
                    BackgroundAnimator(ContextCompat.getColor(this@TilePreference.context, R.color.colorAccentAlpha))
                        .setTarget(this)
                        .setStartDelay(500)
                        .setDuration(500)
                        .setRepeatTimes(1)
                        .start()
                } catch (ignore: Exception) { }
            }
        }
    }

    /**
     * 설정 아이콘 리소스 설정
     */
    fun setSettingsIcon(@DrawableRes iconRes: Int) {
        settingsIconRes = iconRes
        notifyChanged()
    }
    
    /**
     * 설정 값 변경
     */
    public override fun persistBoolean(value: Boolean): Boolean {
        // Acts only when the state is known and differs. For example, with tileEnabled = true and
        // value = false, the component is disabled and notifyChanged rebinds the row with the
        // switch off and the settings icon gone. It returns false because the value lives in the
        // component setting.
        tileEnabled?.takeIf { it != value }?.let {
            if (setTileEnabled(context, value))
                notifyChanged()
        }
        return false
    }

    /**
     * 타일 컴포넌트가 비활성화 상태가 아니면 true 반환, 확인할 수 없으면 null 반환
     */
    private fun isTileEnabled(): Boolean? = context?.packageManager?.run {
            // Only an explicit DISABLED state yields false, so COMPONENT_ENABLED_STATE_DEFAULT
            // counts as enabled.
            getComponentEnabledSetting(
                ComponentName(context, tile.cls)
            ) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
    }

    /**
     * 타일 컴포넌트 활성화 상태 변경, 비활성화 시 해당 타일의 바로가기 삭제
     */
    private fun setTileEnabled(context: Context?, isEnabled: Boolean): Boolean {
        try {
            // When the state is already the requested one, it reports success without touching
            // PackageManager.
            if (tileEnabled == isEnabled)
                return true

            context?.packageManager?.run {
                if (isEnabled) {
                    // DONT_KILL_APP keeps the app's process alive while its own component changes.
                    setComponentEnabledSetting(
                        ComponentName(context, tile.cls),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                    )
                    tileEnabled = true
                } else {
                    setComponentEnabledSetting(
                        ComponentName(context, tile.cls),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP
                    )
                    tileEnabled = false

                    // For shortcut tiles, the stored shortcuts of this tile are deleted in the
                    // background; success and errors are both ignored.
                    Func.tr {
                        if (tile.isShortcut)
                            AppDatabase.getInstance(context)
                                .shortcutDao
                                .deleteByTile(tile)
                                .subscribeOn(Schedulers.io())
                                .subscribe({ }, { })
                                .addTo(ds)
                    }
                }

                // Returns from the whole function; it is reached only when a PackageManager was
                // available.
                return@setTileEnabled true
            }
        } catch (ignore: Exception) {}

        // Reached when the context or PackageManager is null or an exception was thrown.
        return false
    }

    /**
     * 하이라이트 적용
     */
    @Synchronized
    fun highlight() {
        run {
            // Consumed by the next onBindViewHolder, which notifyChanged triggers.
            isHighlight = true
            notifyChanged()
        }
    }

    /**
     * 화면 또는 컴포넌트가 해제되는 시점에 호출
     */
    override fun onDetached() {
        super.onDetached()

        // Disposes any shortcut deletion still running.
        ds.clear()
    }
}
