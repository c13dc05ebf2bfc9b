/*
 * Drives a screenshot request. It checks storage and overlay permissions, asks the system for
 * screen-capture consent, and hands that consent to ScreenshotService. If a permission is missing,
 * it shows ScreenshotPermissionFragment, which calls onPermissionGranted back with a delay once
 * both permissions are held. requestCapture launches the MediaProjection consent screen.
 * onActivityResult sends the result code and data intent to the service, then finishes. A failure
 * to obtain the projection manager or to launch the intent also finishes the activity, so it never
 * lingers.
 */
package com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.ralvelia.bunny.tilemedia.model.Constants
import com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.service.ScreenshotService
import com.ralvelia.bunny.tilemedia.view.base.BaseActivity

class ScreenshotActivity : BaseActivity() {

    companion object {
        /**
         * Matches the capture consent result in onActivityResult; any other request code goes to
         * the superclass.
         */
        private const val REQUEST_CAPTURE: Int = 6524
    }

    /**
     * override method
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity (e.g. after rotation) already has its permission dialog restored
        // or its capture prompt open, so neither is asked again.
        if (savedInstanceState != null) return
        // get permission state
        val granted: Boolean = ContextCompat.checkSelfPermission(
            applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
            applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Both storage permissions and overlay drawing are required before capture is requested.
        val canDrawOverlays: Boolean = Settings.canDrawOverlays(applicationContext)

        // permission 상태 체크
        if (granted && canDrawOverlays) {
            // With everything already granted, capture is requested at once, without a delay.
            onPermissionGranted()
        } else {
            // show dialog
            ScreenshotPermissionFragment.newInstance().show(
                supportFragmentManager, ScreenshotPermissionFragment.TAG)
        }
    }

    /**
     * permission granted
     */
    internal fun onPermissionGranted(delay: Long = 0L) {
        // A delay of zero or less runs immediately; the permission fragment passes 500 ms.
        if (delay <= 0L) {
            requestCapture()
        } else {
            // The Handler binds to the calling thread's looper, here the main thread, so
            // requestCapture runs there after the delay.
            Handler().postDelayed({
                // request capture
                requestCapture()
            }, delay)
        }
    }

    /**
     * request capture
     */
    @SuppressLint("NewApi")
    private fun requestCapture() {
        // request capture
        try {
            val manager: MediaProjectionManager? = getSystemService(Context.MEDIA_PROJECTION_SERVICE)
                    as MediaProjectionManager?
            if (manager != null) {
                val intent = manager.createScreenCaptureIntent()
                // The system shows its capture consent prompt, and its answer returns to
                // onActivityResult under REQUEST_CAPTURE.
                startActivityForResult(intent, REQUEST_CAPTURE)
            } else {
                finish()
            }
        } catch (e: Exception) {
            // Any exception while creating or launching the consent intent ends the activity.
            finish()
        }
    }

    /**
     * override method
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CAPTURE -> {
                // RESULT_OK
                if (resultCode == RESULT_OK) {
                    try {
                        // start service
                        startScreenshotService(resultCode, data)
                    } catch (e: Exception) {
                    } finally {
                        // The activity finishes in finally, whether the service starts or throws;
                        // the exception itself is dropped.
                        finish()
                    }
                }
                // cancel
                else if (resultCode == RESULT_CANCELED) {
                    // If the user declines the consent prompt, the activity closes without
                    // starting the service.
                    finish()
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * start screenshot service
     */
    private fun startScreenshotService(resultCode: Int, data: Intent?) {
        // set intent
        val intent: Intent = Intent(applicationContext, ScreenshotService::class.java)
        // The service gets the consent through this action plus the result code and data extras
        // set below.
        intent.action = "com.ralvelia.bunny.tilemedia.actions.ACTION_START_SCREENSHOT_SERVICE"
        val bundle: Bundle = Bundle()
        bundle.putInt(Constants.Extras.ScreenshotExtras.EXTRA_INTEGER_RESULT_CODE, resultCode)
        // The system's consent intent is forwarded together with resultCode, since both are needed
        // to obtain the media projection.
        bundle.putParcelable(Constants.Extras.ScreenshotExtras.EXTRA_PARCELABLE_INTENT_DATA, data)
        intent.putExtras(bundle)

        // start service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, starting a service from here uses startForegroundService because
            // of the platform's background-start limits.
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }
}
