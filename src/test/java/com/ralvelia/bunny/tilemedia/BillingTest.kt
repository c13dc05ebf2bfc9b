/*
 * Tests the billing dialogs reached from MainActivity and the ad banner in a shortcut dialog.
 * store holds the products and purchases the billing service reports, and each test records what
 * it needs. Opening MainActivity with a billing item shows the Pro dialog for remove ads or the
 * more-item dialog for the volume preset. Rows of the Info page's menu open the donate and restore
 * dialogs. The tests check the purchase flow that starts (request code and product), the owned
 * state PreferenceUtil records, and the feedback shown. A temporary folder serves as the storage
 * root for promo images.
 */
package com.ralvelia.bunny.tilemedia

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.android.vending.billing.InAppBillingService
import com.github.jinatonic.confetti.ConfettiView
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.ralvelia.bunny.tilemedia.TestApp.idle
import com.ralvelia.bunny.tilemedia._main.MainActivity
import com.ralvelia.bunny.tilemedia._main._info.billing.DonateDialogFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.MoreItemDialogFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.ProDialogFragment
import com.ralvelia.bunny.tilemedia._main._info.billing.RestoreDialogFragment
import com.ralvelia.bunny.tilemedia.control.util.PreferenceUtil
import com.ralvelia.bunny.tilemedia.model.room.AppDatabase
import com.ralvelia.bunny.tilemedia.model.room.ShortcutData
import com.ralvelia.bunny.tilemedia.tile.Tiles
import com.ralvelia.bunny.tilemedia.tile.custom.Custom
import com.ralvelia.bunny.tilemedia.tile_content.shortcut.model.ShortcutType
import com.ralvelia.bunny.tilemedia.view.base.BaseToolbar
import com.ralvelia.bunny.tilemedia.view.custom.NoItemView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The billing dialogs on the real anjlab library, bound to the Play billing stand-in (which answers
 * unpaid; purchases are recorded only here), and the ad banners on the real AdMob SDK.
 */
@RunWith(RobolectricTestRunner::class)
class BillingTest {

    /**
     * JUnit builds a new instance for each test, so every test registers its own store and
     * products and purchases don't carry over.
     */
    private val store = TestApp.registerBilling()
    /**
     * A fresh temp folder per test; nanoTime keeps the names apart, and tearDown deletes the
     * folder.
     */
    private val bucket = File(System.getProperty("java.io.tmpdir"), "bucket-" + System.nanoTime())

    @After
    fun tearDown() {
        TestApp.resetDatabase()
        // The storage-root property is global to the JVM, so it is cleared to keep later tests
        // away from this folder.
        System.clearProperty("firebase.storage.root")
        bucket.deleteRecursively()
    }

    /** MainActivity as a tile or a drawer menu opens it for a billing item. */
    private fun main(item: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(TestApp.context, MainActivity::class.java).putExtra("EXTRA_STRING_BILLING_ITEM", item)).setup().get()

    /** Taps the Info page's app-card row of the menu index (the header is row 0) and returns the dialog it shows. */
    private fun MainActivity.info(index: Int, tag: String): Dialog {
        idle()
        // Row 0 is the header, so menu index n is child and position n + 1, while the id passed is
        // n itself.
        findViewById<ListView>(R.id.listViewInfoApp).run { performItemClick(getChildAt(index + 1), index + 1, index.toLong()) }
        idle()
        return dialog(tag)
    }

    /**
     * The cast fails if no fragment carries that tag, that is, if the dialog was never shown.
     */
    private fun MainActivity.dialog(tag: String) = (supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!

    /** The purchase flow the dialog started: request code and the product of Play's buy intent. */
    private fun MainActivity.flow() = shadowOf(this).lastIntentSenderRequest?.requestCode to
        shadowOf(TestApp.context as android.app.Application).nextStartedActivity
            ?.takeIf { it.action == InAppBillingService.ACTION_PURCHASE }?.getStringExtra("productId")

    private fun text(id: Int) = TestApp.context.getString(id)

    /** Remove ads listed, its Pro dialog opened for it, and the dialog's buy button once it works. */
    private fun pro(): Triple<MainActivity, Dialog, TextView> {
        // Prices are in micros: 300_000_000 is 300 JPY.
        store.addProduct("p_remove_ads", "Remove ads", 300_000_000, "JPY")
        // Opening MainActivity with the product as its billing item shows the Pro dialog straight
        // away.
        val activity = main("p_remove_ads")
        val dialog = activity.dialog(ProDialogFragment.TAG)
        val buy = dialog.findViewById<TextView>(R.id.buttonPro)!!
        // The buy button gets its listener only once billing is ready, so the test waits for it.
        TestApp.await { buy.hasOnClickListeners() }
        return Triple(activity, dialog, buy)
    }

    @Test
    fun proUnpaidStartsFlowAndAPurchaseFoundOnBuySetsProWithThanks() {
        val (activity, dialog, buy) = pro()
        assertEquals(text(R.string.sub_ads), dialog.findViewById<TextView>(R.id.label)!!.text)
        assertFalse(PreferenceUtil.isPro(activity))
        buy.performClick()
        // A click while unpaid only starts the flow. Nothing is recorded as owned yet.
        assertEquals(32459 to "p_remove_ads", activity.flow())

        // bought meanwhile: Play answers "already owned", the library hands the purchase to the dialog
        store.recordPurchase("p_remove_ads")
        buy.performClick()
        // idle() lets the library's reply reach the dialog on the main looper before the checks.
        idle()
        assertTrue(PreferenceUtil.isPro(activity))
        assertEquals(text(R.string.thanks_order), ShadowToast.getTextOfLatestToast())
        // After thanking, the dialog closes itself.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun proOwnedShowsRestoredAndSetsPro() {
        // The product is owned before the dialog opens, so the dialog shows the restore state
        // instead of a purchase offer.
        store.recordPurchase("p_remove_ads")
        val dialog = main("p_remove_ads").dialog(ProDialogFragment.TAG)
        val label = dialog.findViewById<TextView>(R.id.label)!!
        // The label changes only after the owned state loads, so the test polls.
        TestApp.await { label.text == text(R.string.sub_restore) }
        assertEquals(text(android.R.string.ok), dialog.findViewById<TextView>(R.id.buttonPro)!!.text)
        assertTrue(PreferenceUtil.isPro(TestApp.context))
    }

    @Test
    fun moreItemPagesPromoImagesAndBuyStartsFlow() {
        // Lays out tile/volume_preset with two PNGs. The more-item dialog's pager reads them
        // through the storage root set below.
        File(bucket, "tile/volume_preset").mkdirs()
        listOf("1.png", "2.png").forEach { name ->
            File(bucket, "tile/volume_preset/$name").outputStream()
                .use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        System.setProperty("firebase.storage.root", bucket.path)
        store.addProduct("p_volume_preset", "Volume preset", 200_000_000, "JPY")
        val activity = main("p_volume_preset")
        val dialog = activity.dialog(MoreItemDialogFragment.TAG)
        val buy = dialog.findViewById<View>(R.id.buttonBuy)!!
        // Buy is enabled only when billing is ready, so the test waits.
        TestApp.await { buy.isEnabled }
        // The pager has one page per image in the folder.
        assertEquals(2, dialog.findViewById<ViewPager>(R.id.pager)!!.adapter!!.count)
        buy.performClick()
        assertEquals(32459 to "p_volume_preset", activity.flow())
        assertFalse(PreferenceUtil.isPreset(activity))
    }

    @Test
    fun moreItemOwnedRestoresSetsPresetAndCloses() {
        store.recordPurchase("p_volume_preset")
        main("p_volume_preset")
        // The latest dialog is read at once because it closes on its own after finding the
        // purchase.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is MoreItemDialogFragment.MoreItemDialog)
        TestApp.await { !dialog.isShowing }
        assertTrue(PreferenceUtil.isPreset(TestApp.context))
        assertEquals(text(R.string.sub_restore), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun donateListsByPriceConsumesOwnedAndTapStartsFlow() {
        // Each id carries its yen amount: "p4500" gives 4500 and a price of 4_500_000_000 micros.
        // The products are added out of order so the sorting is tested.
        listOf("p4500", "p1000", "p15000", "p2000", "p10000").forEach {
            val yen = it.drop(1).toLong()
            store.addProduct(it, "Donate $yen (TileMedia)", yen * 1_000_000, "JPY")
        }
        // An owned donation should be consumed, so it can be bought again. The check further down
        // confirms this.
        store.recordPurchase("p2000")
        val activity = main()
        // Menu index 4 on the Info card opens the donate dialog.
        val dialog = activity.info(4, DonateDialogFragment.TAG)
        val list = dialog.findViewById<RecyclerView>(R.id.recycler)!!
        TestApp.await { list.adapter != null }
        idle()
        // Rows are sorted by price, ascending, and each title loses its " (TileMedia)" suffix. For
        // example, "Donate 1000 (TileMedia)" shows as "Donate 1000".
        assertEquals(listOf("Donate 1000", "Donate 2000", "Donate 4500", "Donate 10000", "Donate 15000"),
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.title).text.toString() })
        // Owned in-app items, queried with API version 3. p2000 was consumed, so the list is
        // empty.
        assertEquals(emptyList<String>(), store.getPurchases(3, null, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"))
        // After sorting, child 2 is Donate 4500.
        list.getChildAt(2).performClick()
        assertEquals(32459 to "p4500", activity.flow())
    }

    @Test
    fun donateWithoutProductsShowsNoItemView() {
        // With no products registered, the empty view shows instead of rows.
        val dialog = main().info(4, DonateDialogFragment.TAG)
        TestApp.await { dialog.findViewById<RecyclerView>(R.id.recycler)!!.adapter != null }
        assertEquals(View.VISIBLE, dialog.findViewById<NoItemView>(R.id.viewNoItem)!!.visibility)
    }

    @Test
    fun restoreShowsOwnedStateAndAgainOnRefresh() {
        store.recordPurchase("p_volume_preset")
        // Menu index 7 on the Info card opens the restore dialog.
        val dialog = main().info(7, RestoreDialogFragment.TAG)
        // Null while the row has no icon yet, true for the checked icon, and false for any other
        // icon.
        fun owned(row: Int) = dialog.findViewById<View>(row)!!.findViewById<ImageView>(android.R.id.icon1).drawable
            ?.let { shadowOf(it).createdFromResId == R.drawable.ic_icons8_repo_checked }
        TestApp.await { owned(R.id.viewRestoreAds) != null }
        assertEquals(false to true, owned(R.id.viewRestoreAds) to owned(R.id.viewRestorePreset))
        // Only the preset is owned, so Pro stays false.
        assertFalse(PreferenceUtil.isPro(TestApp.context))

        store.recordPurchase("p_remove_ads")
        // A purchase made while the dialog is open appears only after refresh, which reloads the
        // owned state. The checks follow with no wait.
        dialog.findViewById<BaseToolbar>(R.id.toolbar)!!.menu.performIdentifierAction(R.id.action_refresh, 0)
        assertEquals(true to true, owned(R.id.viewRestoreAds) to owned(R.id.viewRestorePreset))
        assertTrue(PreferenceUtil.isPro(TestApp.context))
        assertEquals(text(R.string.sub_restore), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun purchaseResultGoesToTheDialogsProcessorWhichRejectsUnsignedDataAndConfettiRains() {
        val (activity, dialog, buy) = pro()
        // The flow is started first, so the result below answers it.
        buy.performClick()
        // what Play's purchase screen returns: the purchase data, here with no signature
        val data = Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", store.recordPurchase("p_remove_ads"))
        // The result arrives with the flow's request code and must be handed on to the dialog's
        // billing processor.
        shadowOf(activity).callOnActivityResult(32459, Activity.RESULT_OK, data)
        val decor = activity.window.decorView as ViewGroup
        // The confetti view is added as a direct child of the decor view.
        assertTrue((0 until decor.childCount).any { decor.getChildAt(it) is ConfettiView })
        // iabv3 logs this when the purchase data doesn't verify against the license key.
        assertTrue(ShadowLog.getLogsForTag("iabv3").any { it.msg == "Public key signature doesn't match!" })
        // Pro stays unset and the dialog stays open.
        assertFalse(PreferenceUtil.isPro(activity))
        assertTrue(dialog.isShowing)
    }

    @Test
    fun adsSdkIsInitialisedAtStartAndTheDrawerRequestsABannerOnlyWhenNotPro() {
        // the SDK throws unless initialised (its state outlives a test: this holds for the JVM's first start)
        assertNotNull(MobileAds.getInitializationStatus())
        val dao = AppDatabase.getInstance(TestApp.context).shortcutDao
        TestApp.io { dao.insert(ShortcutData(Tiles.SHORTCUT_0, ShortcutType.APPS_DRAWER, null, "Apps", null, null)).blockingAwait() }
        fun banner(): AdView {
            val before = ShadowDialog.getLatestDialog()
            // Each call creates a new tile service, and the new dialog is told apart from the
            // previous one by identity.
            Robolectric.buildService(Custom::class.java).create().get().onClick()
            TestApp.await { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            return ShadowDialog.getLatestDialog().findViewById<AdView>(R.id.adView)!!
        }
        // Not Pro: the banner is visible and an ad request is loading.
        banner().run { assertEquals(View.VISIBLE to true, visibility to isLoading) }
        PreferenceUtil.setPro(TestApp.context, true)
        // With Pro set, the banner is hidden and no ad is requested.
        banner().run { assertEquals(View.GONE to false, visibility to isLoading) }
    }
}
