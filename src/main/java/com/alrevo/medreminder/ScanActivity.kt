/*
 * Opens a camera QR scanner for the DeviceActivity that launched it and passes the decoded text
 * back before closing. start stores the caller, and onCreate builds the CaptureHelper. The resume,
 * pause and destroy callbacks are forwarded to the helper so the camera follows the activity's
 * state.
 */
package com.alrevo.medreminder

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.king.zxing.CaptureHelper
import com.king.zxing.DecodeFormatManager
import com.king.zxing.OnCaptureCallback

class ScanActivity : BaseActivity(), OnCaptureCallback {

    private lateinit var captureHelper : CaptureHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        setSupportActionBar(findViewById<Toolbar>(R.id.scan_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initScan()
    }

    /**
     * Binds the helper to the layout's preview, viewfinder and torch views and makes this activity
     * the result receiver. Decoding is limited to QR formats, with beep, vibration and
     * inverted-luminance decoding turned on.
     */
    private fun initScan() {
        captureHelper = CaptureHelper(
            this,
            findViewById(R.id.surfaceView),
            findViewById(R.id.viewfinderView),
            findViewById<ImageView>(R.id.ivTorch))
        captureHelper.let {
            it.setOnCaptureCallback(this)
            it.onCreate()
            it.playBeep(true)
                .vibrate(true)
                .decodeFormats(DecodeFormatManager.QR_CODE_FORMATS)
                .supportLuminanceInvert(true)
        }
    }

    /**
     * The raw text goes to bindBoxByScan unchanged.
     */
    override fun onResultCallback(result: String): Boolean {
        deviceActivity.bindBoxByScan(result)
        finish()
        return false
    }

    override fun onResume() {
        super.onResume()
        captureHelper.onResume()
    }

    override fun onPause() {
        super.onPause()
        captureHelper.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        captureHelper.onDestroy()
    }

    companion object {

        /**
         * Assigned only in start, so opening this screen any other way makes onResultCallback
         * throw on the unset lateinit.
         */
        private lateinit var deviceActivity : DeviceActivity

        fun start(deviceActivity: DeviceActivity) {
            deviceActivity.startActivity(Intent(deviceActivity, ScanActivity::class.java))
            this.deviceActivity = deviceActivity
        }
    }
}
