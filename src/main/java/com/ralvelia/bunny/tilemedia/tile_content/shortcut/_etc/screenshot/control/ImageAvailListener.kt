package com.ralvelia.bunny.tilemedia.tile_content.shortcut._etc.screenshot.control

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Listens for images from an [ImageReader] and saves the first one as a screenshot.
 */
class ImageAvailListener(
    private val context: Context?,
    size: Point,
    private val onImageAvailListener: OnImageAvailListener?
) : ImageReader.OnImageAvailableListener {
    /**
     * Receives the captured screenshot.
     */
    interface OnImageAvailListener {
        /**
         * Called when a screenshot is captured, or when saving it failed.
         * @param bitmap [Bitmap] of screenshot captured, or null when it was not saved.
         * @param path Path of saved screenshot.
         */
        fun onScreenshoted(bitmap: Bitmap?, path: String)
    }

    private val point: Point
    private var isInit = false

    init {
        // Copies size so later changes to the caller's Point do not change the crop dimensions.
        point = Point(size)
    }

    override fun onImageAvailable(imageReader: ImageReader) {
        // Only the first frame is handled. Later callbacks from the same reader are ignored, so
        // one instance produces at most one screenshot.
        if (!isInit) {
            isInit = true
            var image: Image? = null
            var output: OutputStream? = null
            var bitmap: Bitmap? = null

            val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val path = folder.absolutePath + File.separator + "Screenshots"
            val fileDir = File(path)
            if(!fileDir.exists()) {
                fileDir.mkdirs()
            }

            // Names are only second-precise, so two captures within the same second produce the
            // same name.
            val imageName = "Screenshot_${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())}.png"
            val imagePath = fileDir.absolutePath + File.separator + imageName

            try {
                image = imageReader.acquireLatestImage()
                if (image != null) {
                    // On Q and later the image goes through MediaStore under Pictures/Screenshots.
                    // imagePath is still built and reported, but no file is written to it on this
                    // branch.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        val contentResolver = context?.contentResolver
                        contentResolver?.run {
                            val insertValues = ContentValues().apply {
                                put(MediaStore.Images.Media.TITLE, imageName)
                                put(MediaStore.Images.Media.DISPLAY_NAME, imageName)
                                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/Screenshots")
                                put(MediaStore.Images.Media.MIME_TYPE,  "image/png")
                                val currentTimestamp = System.currentTimeMillis()
                                put(MediaStore.Images.Media.DATE_ADDED, currentTimestamp)
                                put(MediaStore.Images.Media.DATE_TAKEN, currentTimestamp)
                            }

                            val uri = insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insertValues )
                            uri?.let {
                                output = openOutputStream(uri)
                            }
                        }
                    } else {
                        output = FileOutputStream(imagePath)
                    }

                    // If no stream was opened (null context, failed insert or null uri), nothing
                    // is written and bitmap stays null, so the listener gets no bitmap.
                    output?.run {
                        val planes = image.planes
                        val buffer = planes[0].buffer
                        val pixelStride = planes[0].pixelStride
                        val rowStride = planes[0].rowStride
                        // Rows may be padded past the visible width. For example, 1080 pixels at 4
                        // bytes each with a 4352-byte row stride gives 4352 - 4320 = 32 bytes of
                        // padding.
                        val rowPadding = rowStride - pixelStride * point.x

                        // The bitmap must be as wide as the padded row so that
                        // copyPixelsFromBuffer fills it row by row. Here that is 1080 + 32 / 4 =
                        // 1088 pixels.
                        val captureBitmap = Bitmap.createBitmap(point.x + rowPadding / pixelStride, point.y, Bitmap.Config.ARGB_8888)
                        captureBitmap.copyPixelsFromBuffer(buffer)
                        // Crops the padding columns back off so the saved image is exactly point.x
                        // by point.y.
                        bitmap = Bitmap.createBitmap(captureBitmap, 0, 0, point.x, point.y)
                        captureBitmap.recycle()

                        bitmap?.compress(Bitmap.CompressFormat.PNG, 100, output)
                    }
                }
            } catch (ex: Exception) {
                // A failed compress or write leaves no whole file, so no bitmap is reported.
                bitmap = null
            } finally {
                // Closing the stream flushes the PNG before the listener receives the path.
                // Closing the image frees its slot in the reader.
                try {
                    output?.close()
                    image?.close()
                } catch (ex: Exception) {
                } finally {
                    // Runs even when saving failed, with a null bitmap then.
                    notifyListener(bitmap, imagePath)
                }
            }
        }
    }

    private fun notifyListener(bitmap: Bitmap?, imagePath: String) {
        onImageAvailListener?.onScreenshoted(bitmap, imagePath)
    }
}
