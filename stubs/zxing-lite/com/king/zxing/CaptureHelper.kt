/*
 * Stand-in for ZXingLite 1.x (com.king.zxing), which no registry serves. The camera is a device and
 * is not driven here: camera preview frames (luminance data) handed to previewFrame go to the
 * resumed helper, are decoded for real by ZXing's core library with the formats set through
 * decodeFormats, and each text goes to the OnCaptureCallback.
 */
package com.king.zxing

import android.app.Activity
import android.content.Intent
import android.view.SurfaceView
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * The views are ignored here; ZXingLite's shows the preview on surfaceView and toggles the torch
 * from ivTorch.
 */
class CaptureHelper(
    private val activity: Activity,
    surfaceView: SurfaceView,
    viewfinderView: ViewfinderView,
    ivTorch: View?
) {
    private var callback: OnCaptureCallback? = null
    private var formats: Collection<BarcodeFormat> = DecodeFormatManager.QR_CODE_FORMATS
    private var luminanceInvert = false
    private var continuousScan = false
    private var autoRestart = true
    private var decoding = false

    fun setOnCaptureCallback(callback: OnCaptureCallback) = apply { this.callback = callback }
    fun onCreate() {}
    fun onResume() {
        decoding = true
        resumed = this
    }

    fun onPause() {
        decoding = false
        if (resumed === this) resumed = null
    }

    fun onDestroy() = onPause()

    // Sound and vibration belong to the device.
    fun playBeep(playBeep: Boolean) = this
    fun vibrate(vibrate: Boolean) = this

    fun decodeFormats(formats: Collection<BarcodeFormat>) = apply { this.formats = formats }
    fun supportLuminanceInvert(invert: Boolean) = apply { luminanceInvert = invert }
    fun continuousScan(continuousScan: Boolean) = apply { this.continuousScan = continuousScan }
    fun autoRestartPreviewAndDecode(autoRestart: Boolean) = apply { this.autoRestart = autoRestart }

    fun restartPreviewAndDecode() { decoding = true }

    /**
     * A preview frame from the camera, its first width × height bytes being luminance (NV21).
     * Decoding stops after a result until the preview restarts; with continuous scan the callback's
     * answer is not asked for, otherwise an unhandled result (false) is set as the activity's result
     * and ends it.
     */
    fun onPreviewFrame(data: ByteArray, width: Int, height: Int) {
        if (!decoding) return
        val text = decode(PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)) ?: return
        decoding = false
        if (continuousScan) {
            callback?.onResultCallback(text)
            if (autoRestart) restartPreviewAndDecode()
        } else if (callback?.onResultCallback(text) != true) {
            activity.setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
            activity.finish()
        }
    }

    companion object {
        private var resumed: CaptureHelper? = null

        /** The camera's preview frame, for the helper of the screen in front. */
        fun previewFrame(data: ByteArray, width: Int, height: Int) {
            resumed?.onPreviewFrame(data, width, height)
        }
    }

    private fun decode(source: LuminanceSource): String? {
        val reader = MultiFormatReader().apply {
            setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats.toList(), DecodeHintType.TRY_HARDER to true))
        }
        val sources = if (luminanceInvert) listOf(source, source.invert()) else listOf(source)
        for (candidate in sources) {
            try {
                return reader.decodeWithState(BinaryBitmap(HybridBinarizer(candidate))).text
            } catch (e: NotFoundException) {
                reader.reset()
            }
        }
        return null
    }
}
