/*
 * Shows two permission rows, do-not-disturb policy access and system settings write access, and
 * each row opens the matching system settings screen when tapped. The grant state is read in
 * onResume, which runs again when the user comes back from settings. Rows already granted are
 * disabled, and once both are granted the fragment reports success through
 * notifyPermissionGranted.
 */
package com.ralvelia.bunny.tilemedia._permission

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ralvelia.bunny.tilemedia.R
import com.ralvelia.bunny.tilemedia._permission.view.PermissionItemView

class PresetPermissionFragment : PermissionFragment(), View.OnClickListener {
    /**
     * Resolved lazily from the context on first read and then cached; it stays null while the
     * fragment has no context.
     */
    private var notiManager: NotificationManager? = null
        get() {
            if (field == null) {
                field = context?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
            }
            return field
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.fragment_permission_preset, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<PermissionItemView>(R.id.viewPermissionNoti)?.apply {
            setTitle(R.string.permission_disturb)
            setOnClickListener(this@PresetPermissionFragment)
        }
        requireView().findViewById<PermissionItemView>(R.id.viewPermissionSettings)?.apply {
            setTitle(R.string.permission_system)
            setOnClickListener(this@PresetPermissionFragment)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.viewPermissionNoti -> {
                startActivityForResult(
                    Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS),
                    1001
                )
            }
            R.id.viewPermissionSettings -> {
                // The package: URI points the write-settings screen at this app's own entry.
                startActivityForResult(
                    Intent(
                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:${context?.packageName}")
                    ), 1002
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A missing NotificationManager counts as not granted.
        val notiPermition = (notiManager?.isNotificationPolicyAccessGranted ?: false)
        val systemWritePermission = Settings.System.canWrite(context)

        requireView().findViewById<PermissionItemView>(R.id.viewPermissionNoti)?.apply {
            // Disabling a row shows its check mark, so a granted row reads as done and no longer
            // fires its click.
            isEnabled = !notiPermition
        }
        requireView().findViewById<PermissionItemView>(R.id.viewPermissionSettings)?.apply {
            isEnabled = !systemWritePermission
        }

        when {
            notiPermition && systemWritePermission -> {
                notifyPermissionGranted()
            }
            // Otherwise, a dialog that is still showing is cancelled.
            dialog?.isShowing == true -> {
                dialog?.cancel()
            }
        }
    }

    companion object {
        /**
         * Used as the fragment tag when PermissionActivity adds this fragment.
         */
        val TAG = PresetPermissionFragment::class.java.simpleName

        fun newInstance() = PresetPermissionFragment()
    }
}
