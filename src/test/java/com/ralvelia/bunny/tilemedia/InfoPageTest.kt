/*
 * Taps the rows of the Info page's two cards in a real MainActivity and checks what each one does.
 * Link rows start ACTION_VIEW with a URL string, and billing rows add a dialog fragment by tag.
 * The licence row shows a dialog whose WebView holds the notices, and the theme row stores the
 * choice and recreates the activity. tap scrolls the page's RecyclerView so that the card's
 * ListView is bound before clicking, and webView finds the dialog's WebView by searching its view
 * tree.
 */
package com.ralvelia.bunny.tilemedia

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralvelia.bunny.tilemedia.TestApp.idle
import com.ralvelia.bunny.tilemedia._main.MainActivity
import com.ralvelia.bunny.tilemedia._main._info.billing.DonateDialogFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.MoreItemDialogFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.ProDialogFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.RestoreDialogFragment
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.model.enums.Theme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/** The Info page, page 0 of MainActivity. */
@RunWith(RobolectricTestRunner::class)
class InfoPageTest {

    /** Scrolls to the card and taps its row of the menu index (the card's header is row 0). */
    private fun MainActivity.tap(list: Int, index: Int) {
        // The app card is at position 0 and the author card at 1; a card's list exists only once
        // its position is bound.
        findViewById<RecyclerView>(R.id.recyclerItem).scrollToPosition(if (list == R.id.listViewInfoApp) 0 else 1)
        idle()
        findViewById<ListView>(list).run {
            // The id passed is the menu index itself.
            performItemClick(getChildAt(index + 1), index + 1, index.toLong())
            idle()
        }
    }

    /**
     * Depth-first: returns the view itself if it is a WebView, otherwise the first match among its
     * children, or null when there is none.
     */
    private fun View.webView(): WebView? = this as? WebView
        ?: (this as? ViewGroup)?.let { (0 until it.childCount).firstNotNullOfOrNull { i -> it.getChildAt(i).webView() } }

    @Test
    fun eachCardRowGivesItsResult() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val version = activity.findViewById<ListView>(R.id.listViewInfoApp).getChildAt(1)
        // Child 1 is the version row, which shows the version name in its sub text.
        assertEquals("6.6", version.findViewById<TextView>(R.id.textViewInfoMenuListItemSub).text)

        // Each (list, row) key maps to the URL string its tap opens.
        mapOf(R.id.listViewInfoApp to 1 to R.string.url_store, R.id.listViewInfoAuthor to 1 to R.string.url_web,
            R.id.listViewInfoAuthor to 2 to R.string.url_translation).forEach { (row, url) ->
            activity.tap(row.first, row.second)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to activity.getString(url), intent.action to intent.dataString)
        }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adViewInfo).visibility)
        // These rows start no activity; each adds its dialog fragment, and the tag serves as the
        // failure message.
        mapOf(2 to MoreItemDialogFragment.TAG, 3 to ProDialogFragment.TAG, 4 to DonateDialogFragment.TAG, 7 to RestoreDialogFragment.TAG).forEach { (index, tag) ->
            activity.tap(R.id.listViewInfoApp, index)
            assertNotNull(tag, activity.supportFragmentManager.findFragmentByTag(tag))
        }
        activity.tap(R.id.listViewInfoApp, 5)
        val licences = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(licences.isShowing)
        // The notices reach the WebView through loadDataWithBaseURL, so the shadow's last loaded
        // data holds their text.
        val notices = shadowOf(licences.window!!.decorView.webView()).lastLoadDataWithBaseURL.data
        listOf("Room", "RxJava", "Glide", "LicensesDialog").forEach { assertTrue(it, notices.contains(it)) }
    }

    @Test
    fun recycledRowShowsOnlyItsOwnItem() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val list = activity.findViewById<ListView>(R.id.listViewInfoApp)
        // Row 1 is built fresh and then reused for row 2; row 2 has no sub text and no click, so
        // nothing from row 1 may stay.
        val row = list.adapter.getView(1, null, list)
        list.adapter.getView(2, row, list)
        assertEquals(View.GONE, row.findViewById<View>(R.id.textViewInfoMenuListItemSub).visibility)
        assertFalse(row.isClickable)
    }

    @Test
    fun proHidesTheAd() {
        // Pro is set before the activity starts, and scrolling to the second card binds the ad
        // view.
        PreferenceUtil.setPro(TestApp.context, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<RecyclerView>(R.id.recyclerItem).scrollToPosition(1)
        idle()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.adViewInfo).visibility)
    }

    @Test
    fun themeChoiceIsStoredAndRecreatesDark() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val light = controller.get()
        light.tap(R.id.listViewInfoApp, 6)
        // Items are picked by Theme ordinal, so the dialog's list follows the enum's order.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Theme.DARK.ordinal)
        idle()
        assertEquals(Theme.DARK, PreferenceUtil.getTheme(light))
        // Choosing dark recreates the activity, so the controller now holds a new instance with
        // the dark theme.
        assertNotSame(light, controller.get())
        assertTrue(controller.get().isDark)
        assertEquals(R.style.AppTheme_Dark, shadowOf(controller.get()).callGetThemeResId())
    }
}
