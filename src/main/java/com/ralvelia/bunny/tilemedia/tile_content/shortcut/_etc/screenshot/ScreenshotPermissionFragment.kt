/*
 * Shows a dialog listing the two permissions a screenshot needs and lets the user grant each one.
 * Storage is requested at runtime through kpermissions, and overlay drawing through the system
 * overlay settings screen. Each time the fragment resumes, for example on return from settings,
 * the dialog re-checks both permissions. When both are held, it cancels itself and calls
 * ScreenshotActivity.onPermissionGranted with a 500 ms delay. Otherwise it disables the rows
 * already granted. A permanently denied storage request offers the app details settings, and the
 * back key ends the whole flow by finishing the host activity.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.fondesa.kpermissions.anyPermanentlyDenied
import com.fondesa.kpermissions.extension.permissionsBuilder
import com.fondesa.kpermissions.extension.send
import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia._permission.view.PermissionItemView
import com.ralvelia.bunny.tilemedia.view.dialog.BaseDialog
import com.ralvelia.bunny.tilemedia.view.dialog.MaterialDialogBuilder

class ScreenshotPermissionFragment : DialogFragment() {

    companion object {
        /**
         * Used by ScreenshotActivity as the tag when showing this fragment.
         */
        val TAG: String = ScreenshotPermissionFragment::class.java.simpleName

        // new instance
        fun newInstance(): ScreenshotPermissionFragment {
            return ScreenshotPermissionFragment()
        }
    }

    /**
     * Kept so onResume can reach the dialog and refresh it.
     */
    private var permissionDialog: ScreenshotPermissionDialog? = null

    /**
     * override method
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is an inner class, so it can call back into this fragment for permission
        // requests and notification.
        permissionDialog = ScreenshotPermissionDialog(requireContext())
        return permissionDialog as ScreenshotPermissionDialog
    }

    /**
     * on resume
     */
    override fun onResume() {
        super.onResume()
        // Refreshes only while the dialog is showing; once it has cancelled itself, no second
        // grant notification is sent.
        if (permissionDialog != null && permissionDialog?.isShowing == true) {
            // update permission state
            permissionDialog?.updatePermissionState()
        }
    }

    /**
     * dialog class
     */
    inner class ScreenshotPermissionDialog : BaseDialog, View.OnClickListener, DialogInterface.OnClickListener {

        /**
         * Inflated content view; its two rows are looked up by id in the constructor.
         */
        private val v: View

        /**
         * constructor
         */
        constructor(context: Context) : super(context, R.style.PermissionTheme) {
            // set content view
            v = View.inflate(context, R.layout.fragment_permission_screenshot, null)
            setView(v)

            // storage permission
            val itemStorage: PermissionItemView? = v.findViewById(R.id.viewPermissionStorage)
            if (itemStorage != null) {
                itemStorage.setTitle(R.string.permission_storage)
                // Row clicks go to onClick(View), which branches on the row's id.
                itemStorage.setOnClickListener(this)
            }

            // overlay permission
            val itemOverlay: PermissionItemView? = v.findViewById(R.id.viewPermissionOverlay)
            if (itemOverlay != null) {
                itemOverlay.setTitle(R.string.permission_overlay)
                itemOverlay.setOnClickListener(this)
            }
        }

        /**
         * on click listener
         */
        override fun onClick(v: View?) {
            // Dispatches on the clicked row: the storage row starts a runtime request, the overlay
            // row opens settings.
            when (v?.id) {
                // storage permission
                R.id.viewPermissionStorage -> {
                    // request permission
                    this@ScreenshotPermissionFragment
                        .permissionsBuilder(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .build().send { result ->
                            // status listener
                            if (result.anyPermanentlyDenied()) {
                                // When a permission is permanently denied, the runtime prompt no
                                // longer appears, so this dialog offers settings instead; its
                                // buttons call onClick(DialogInterface, Int).
                                MaterialDialogBuilder(context)
                                    .setTitle(R.string.permission_denied)
                                    .setMessage(R.string.permission_go_settings)
                                    .setNegativeButton(android.R.string.cancel, this@ScreenshotPermissionDialog)
                                    .setPositiveButton(android.R.string.ok, this@ScreenshotPermissionDialog)
                                    .show()
                            }
                        }
                }
                // overlay window permission
                R.id.viewPermissionOverlay -> {
                    // The package: URI opens the overlay setting for this app directly.
                    val uri: Uri? = Uri.parse("package:" + context.packageName)
                    val intent: Intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)
                    // The new overlay state is read back in onResume when the user returns.
                    startActivityForResult(intent, 1003)
                }
            }
        }

        /**
         * on click listener
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Only the positive button acts; cancel simply closes the prompt.
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Opens this app's details page, where the user can grant the permanently
                    // denied storage permission by hand.
                    val uri: Uri? = Uri.fromParts("package", context.packageName, null)
                    startActivityForResult(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri),
                        1004)
                }
            }
        }

        /**
         * update permission state
         */
        fun updatePermissionState() {
            // get permission
            val granted: Boolean = ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(
                    this@ScreenshotPermissionFragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

            val canDrawOverlays: Boolean = Settings.canDrawOverlays(context)

            // permission state
            if (granted && canDrawOverlays) {
                // The dialog closes before the activity is told, so capture starts without it on
                // screen.
                cancel()
                // The activity waits 500 ms before requesting capture.
                this@ScreenshotPermissionFragment.notifyPermissionGranted()
            } else {
                val itemStorage: PermissionItemView? = findViewById(R.id.viewPermissionStorage)
                if (itemStorage != null) {
                    // Granted rows are disabled, and rows still missing stay tappable.
                    itemStorage.setEnabled(!granted)
                }

                val itemOverlay: PermissionItemView? = findViewById(R.id.viewPermissionOverlay)
                if (itemOverlay != null) {
                    itemOverlay.setEnabled(!canDrawOverlays)
                }
            }
        }

        /**
         * on backbutton pressed
         */
        override fun onBackPressed() {
            // dismiss
            cancel()
            // Backing out of the dialog also closes ScreenshotActivity, so no capture is
            // requested.
            activity?.finish()
        }
    }

    /**
     * permission granted notification
     */
    private fun notifyPermissionGranted() {
        // The cast requires ScreenshotActivity as host; any other host throws.
        try {
            // 권한 승인완료
            (activity as ScreenshotActivity).onPermissionGranted(500L)
        } catch (e: Exception) {
            // If the host is not ScreenshotActivity or the call throws, the host activity is
            // finished.
            activity?.finish()
        }
    }
}
