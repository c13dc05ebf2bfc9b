/*
 * Hosts a two-page pager: an info page and a settings page. The bottom navigation and the pager
 * keep each other in sync. A page transformer fades each page and its matching toolbar as the user
 * swipes. Incoming intents go through onNewIntent, both at creation and afterwards: a billing
 * extra opens the matching dialog, and a tile component name opens the settings page on that tile.
 * If the settings fragment does not exist yet, the tile waits in the tile field until the adapter
 * builds the fragment.
 */
package com.ralvelia.bunny.tilemedia._main

import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.github.jinatonic.confetti.CommonConfetti
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia._main._info.InfoFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.MoreItemDialogFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.ProDialogFragment
import com.ralvelia.bunny.tilemedia._main._settings.SettingsFragment
import com.ralvelia.bunny.tilemedia.control.util.Func
import com.ralvelia.bunny.tilemedia.control.util.ThemeUtil
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.view.base.BaseThemeActivity
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper

import kotlin.math.abs

class MainActivity : BaseThemeActivity(), BottomNavigationView.OnNavigationItemSelectedListener, ViewPager.PageTransformer, ViewPager.OnPageChangeListener {

    /**
     * Kept so onBackPressed can tell whether the exit hint is still on screen, which means this is
     * a second back press.
     */
    private var snackBar: Snackbar? = null
    /**
     * A tile waiting for a settings fragment that has not been created yet; PagerAdapter.getItem
     * consumes it and sets it back to null.
     */
    private var tile: Tiles? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(ThemeUtil.getActivityTheme(applicationContext))
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<BaseToolbar>(R.id.toolbar))
        supportActionBar?.apply { setTitle(null); setDisplayHomeAsUpEnabled(true) }

        findViewById<BottomNavigationView>(R.id.nav)?.apply {
            setOnNavigationItemSelectedListener(this@MainActivity)
            // With an empty reselection listener, tapping the current tab does nothing instead of
            // calling onNavigationItemSelected again.
            setOnNavigationItemReselectedListener { }
        }
        findViewById<ViewPager>(R.id.pager)?.apply {
            OverScrollDecoratorHelper.setUpOverScroll(this)
            setPageTransformer(false, this@MainActivity)
            adapter = PagerAdapter()
            addOnPageChangeListener(this@MainActivity)
        }
        // The launch intent goes through the same routing as later intents, so a tile or billing
        // extra works on a cold start too.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val billItem = intent?.extras?.getString(Constants.Extras.BillingExtras.EXTRA_STRING_BILLING_ITEM, null)
        // The extra is removed so that passing this same intent object through again does not
        // reopen the dialog.
        intent?.removeExtra(Constants.Extras.BillingExtras.EXTRA_STRING_BILLING_ITEM)

        when {
            billItem == getString(R.string.p_volume_preset) -> {
                // Looking up the tag first stops a second copy of the dialog when one is already
                // showing.
                if (supportFragmentManager.findFragmentByTag(MoreItemDialogFragment.TAG) == null)
                    MoreItemDialogFragment.newInstance().show(supportFragmentManager, MoreItemDialogFragment.TAG)
            }
            billItem == getString(R.string.p_remove_ads) -> {
                if (supportFragmentManager.findFragmentByTag(ProDialogFragment.TAG) == null)
                    ProDialogFragment.newInstance().show(supportFragmentManager, ProDialogFragment.TAG)
            }
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                // On API 26 and above, a component name that Tiles.componentOf maps to a tile
                // selects the settings page. A null mapping leaves everything unchanged.
                intent?.apply {
                    extras?.getParcelable<ComponentName>(Intent.EXTRA_COMPONENT_NAME)?.apply {
                        Tiles.componentOf(this)?.apply {
                            val settings = getPagerFragment(1)
                            // With no settings fragment yet, for example during onCreate, the tile
                            // is parked for the adapter and the pager jumps without animation. An
                            // existing fragment is scrolled to and told to highlight the tile
                            // directly.
                            if (settings == null) {
                                this@MainActivity.tile = this
                                findViewById<ViewPager>(R.id.pager)?.setCurrentItem(1, false)
                            } else if (settings is SettingsFragment) {
                                findViewById<ViewPager>(R.id.pager)?.setCurrentItem(1, true)
                                settings.highlightTile(this)
                            }
                        }
                    }
                }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            // The up arrow goes back from settings to info and finishes the activity on the info
            // page.
            android.R.id.home -> if (findViewById<ViewPager>(R.id.pager)?.currentItem == 1)
                findViewById<ViewPager>(R.id.pager)?.setCurrentItem(0, true)
            else
                finish()
        }
        return true
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_main_info -> findViewById<ViewPager>(R.id.pager)?.setCurrentItem(0, true)
            R.id.action_main_settings -> findViewById<ViewPager>(R.id.pager)?.setCurrentItem(1, true)
        }
        return true
    }

    override fun transformPage(page: View, position: Float) {
        // The page view's tag picks the toolbar that fades with it. Pages with any other tag only
        // have their own alpha changed.
        val toolbarTab = when (page.tag) {
            InfoFragment.TAG -> findViewById<BaseToolbar>(R.id.toolbarInfo)
            SettingsFragment.TAG -> findViewById<BaseToolbar>(R.id.toolbarSettings)
            else -> null
        }
        when {
            // Pages a full width or more away are fully transparent and their toolbar is hidden.
            position <= -1f || position >= 1f -> {
                page.alpha = 0f
                toolbarTab?.apply {
                    visibility = View.INVISIBLE
                    alpha = 0f
                }
            }
            position == 0f -> {
                page.alpha = 1f
                toolbarTab?.apply {
                    visibility = View.VISIBLE
                    alpha = 1f
                }
            }
            else -> {
                // The toolbar fades 1.5 times faster than the page. At position -0.4 the page
                // alpha is 0.6 and the toolbar alpha is 0.4. From |position| of about 0.67 up, the
                // toolbar alpha is 0 or below while its visibility stays VISIBLE.
                page.alpha = 1 - abs(position)
                toolbarTab?.apply {
                    visibility = View.VISIBLE
                    alpha = 1 - abs(position * 1.5f)
                }
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    /**
     * A swipe updates the selected tab. Setting selectedItemId can call onNavigationItemSelected,
     * which only selects the page that is already current.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> findViewById<BottomNavigationView>(R.id.nav)?.selectedItemId = R.id.action_main_info
            1 -> findViewById<BottomNavigationView>(R.id.nav)?.selectedItemId = R.id.action_main_settings
        }
    }

    // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<position>"
    private fun getPagerFragment(index: Int): Fragment? = try { supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:${index}") } catch (e: Exception) { null }

    @Synchronized
    private fun showConfetti() {
        // Streams confetti over the window's decor view for 6000 ms, using the colorPastel colors.
        Func.tr { CommonConfetti.rainingConfetti(window?.decorView as ViewGroup?, resources.getIntArray(R.array.colorPastel)).stream(6000L) }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for request code 32459 go to every fragment in the support manager, and a
        // RESULT_OK also shows confetti. All other codes take the default path.
        if (requestCode == 32459) {
            supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
            if (resultCode == RESULT_OK) showConfetti()
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Back first returns to the info page. On the info page, the first press shows a short exit
     * hint, and a press while that hint is still shown exits.
     */
    override fun onBackPressed() {
        if (findViewById<ViewPager>(R.id.pager)?.currentItem != 0)
            findViewById<ViewPager>(R.id.pager)?.setCurrentItem(0, true)
        else if (snackBar?.isShown == true)
            super.onBackPressed()
        else
            snackBar = Snackbar.make(findViewById<CoordinatorLayout>(R.id.frame), R.string.finish_snack, Snackbar.LENGTH_SHORT).apply { animationMode = Snackbar.ANIMATION_MODE_SLIDE; show() }
    }

    /**
     * Only the visible page is resumed; the other page is held at a lower lifecycle state.
     */
    private inner class PagerAdapter : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getItem(position: Int): Fragment = when (position) {
            0 -> InfoFragment.newInstance()
            // The pending tile is handed over once and then cleared, so a later rebuild of this
            // fragment does not highlight it again.
            1 -> SettingsFragment.newInstance(tile).apply { this@MainActivity.tile = null }
            else -> Fragment()
        }

        /**
         * Two pages, matching positions 0 and 1 above.
         */
        override fun getCount() = 2
    }

    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }
}
