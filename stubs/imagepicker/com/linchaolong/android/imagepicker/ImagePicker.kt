/*
 * Stand-in for linchaolong's ImagePicker (com.linchaolong.android.imagepicker), which no registry
 * serves. It sends the system's camera or gallery intent; onActivityResult takes the returned image,
 * crops its centre to the aspect ratio set in cropConfig, scales it to the requested size, writes it
 * to a file in the cache folder and hands that file's Uri to onCropImage.
 */
package com.linchaolong.android.imagepicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.linchaolong.android.imagepicker.cropper.CropImage
import java.io.File

class ImagePicker {
    abstract class Callback {
        abstract fun onPickImage(imageUri: Uri)
        open fun onCropImage(imageUri: Uri) {}
        open fun cropConfig(builder: CropImage.ActivityBuilder) {}
        open fun onPermissionDenied(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {}
    }

    private var callback: Callback? = null

    fun startChooser(activity: Activity, callback: Callback) = start(activity, callback, REQUEST_CHOOSER)
    fun startChooser(fragment: Fragment, callback: Callback) = start(fragment.requireActivity(), callback, REQUEST_CHOOSER, fragment)
    fun startCamera(activity: Activity, callback: Callback) = start(activity, callback, REQUEST_CAMERA)
    fun startGallery(activity: Activity, callback: Callback) = start(activity, callback, REQUEST_GALLERY)

    private fun start(activity: Activity, callback: Callback, requestCode: Int, fragment: Fragment? = null) {
        this.callback = callback
        // A camera permission the app declares must be granted before the camera intent is sent.
        if (requestCode != REQUEST_GALLERY &&
            ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (fragment != null) fragment.requestPermissions(arrayOf(Manifest.permission.CAMERA), requestCode)
            else ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.CAMERA), requestCode)
            return
        }
        val gallery = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val intent = when (requestCode) {
            REQUEST_CAMERA -> camera
            REQUEST_GALLERY -> gallery
            else -> Intent.createChooser(gallery, null).putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(camera))
        }
        if (fragment != null) fragment.startActivityForResult(intent, requestCode) else activity.startActivityForResult(intent, requestCode)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = callback ?: return
        if (requestCode !in REQUESTS || resultCode != Activity.RESULT_OK || data == null) return
        // The camera returns its picture as a bitmap extra, the gallery as a content Uri.
        val picked = data.extras?.get("data") as? Bitmap
            ?: data.data?.let { uri -> activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } }
            ?: return
        data.data?.let { callback.onPickImage(it) }
        val builder = CropImage.ActivityBuilder()
        callback.cropConfig(builder)
        // Unlike the library, which opens its crop screen set up by this builder and calls
        // onCropImage only when that screen returns, this stub crops at once with no screen.
        callback.onCropImage(Uri.fromFile(crop(activity, picked, builder)))
    }

    fun onActivityResult(fragment: Fragment, requestCode: Int, resultCode: Int, data: Intent?) =
        onActivityResult(fragment.requireActivity(), requestCode, resultCode, data)

    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = callback ?: return
        if (requestCode !in REQUESTS) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) start(activity, callback, requestCode)
        else callback.onPermissionDenied(requestCode, permissions, grantResults)
    }

    fun onRequestPermissionsResult(fragment: Fragment, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = callback ?: return
        if (requestCode !in REQUESTS) return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) start(fragment.requireActivity(), callback, requestCode, fragment)
        else callback.onPermissionDenied(requestCode, permissions, grantResults)
    }

    private fun crop(context: Context, image: Bitmap, builder: CropImage.ActivityBuilder): File {
        val scale = minOf(image.width / builder.aspectRatioX.toFloat(), image.height / builder.aspectRatioY.toFloat())
        val width = (builder.aspectRatioX * scale).toInt()
        val height = (builder.aspectRatioY * scale).toInt()
        var cropped = Bitmap.createBitmap(image, (image.width - width) / 2, (image.height - height) / 2, width, height)
        if (builder.requestedWidth > 0 && builder.requestedHeight > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, builder.requestedWidth, builder.requestedHeight, true)
        }
        val file = File(context.cacheDir, "cropped_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return file
    }

    private companion object {
        const val REQUEST_CAMERA = 0x3301
        const val REQUEST_GALLERY = 0x3302
        const val REQUEST_CHOOSER = 0x3303
        val REQUESTS = listOf(REQUEST_CAMERA, REQUEST_GALLERY, REQUEST_CHOOSER)
    }
}
