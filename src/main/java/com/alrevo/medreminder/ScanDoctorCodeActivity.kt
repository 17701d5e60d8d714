/*
 * Runs a camera QR scanner for MainActivity and passes the decoded text to its bindDoctor before
 * finishing. start records the launching MainActivity, and onCreate inflates its own scan layout
 * and creates the CaptureHelper. The helper's lifecycle methods are called from the matching
 * activity callbacks.
 */
package com.alrevo.medreminder

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.king.zxing.CaptureHelper
import com.king.zxing.DecodeFormatManager
import com.king.zxing.OnCaptureCallback

class ScanDoctorCodeActivity : BaseActivity(), OnCaptureCallback {
    private lateinit var captureHelper : CaptureHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_doctor_code)
        setSupportActionBar(findViewById<Toolbar>(R.id.scan_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initScan()
    }

    /**
     * Unlike the other two scanners, no luminance-inversion setting is applied here. Decoding
     * stays limited to QR formats, with beep and vibration.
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
        }
    }

    /**
     * The result is forwarded unchanged and this screen closes.
     */
    override fun onResultCallback(result: String): Boolean {
        mainActivity.bindDoctor(result)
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
         * Must be set through start before any scan completes, otherwise onResultCallback fails on
         * the uninitialized lateinit.
         */
        private lateinit var mainActivity : MainActivity

        fun start(activity: MainActivity) {
            activity.startActivity(Intent(activity, ScanDoctorCodeActivity::class.java))
            this.mainActivity = activity
        }
    }
}
