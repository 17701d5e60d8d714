/*
 * Scans a QR code with the camera for a LoginByBoxActivity, hands the decoded text to its
 * receiveBoxSecret, then closes. start keeps the caller in a companion field, and onCreate sets up
 * the CaptureHelper. The resume, pause and destroy callbacks are forwarded so the camera opens and
 * releases with the activity.
 */
package com.alrevo.medreminder

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.king.zxing.CaptureHelper
import com.king.zxing.DecodeFormatManager
import com.king.zxing.OnCaptureCallback

class ScanBoxSecretActivity : BaseActivity(), OnCaptureCallback {
    private lateinit var captureHelper: CaptureHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        setSupportActionBar(findViewById<Toolbar>(R.id.scan_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        initScan()
    }

    /**
     * Uses the same activity_scan layout as ScanActivity. Beep, vibration and inverted-luminance
     * decoding are turned on, and decoding is restricted to QR formats.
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

    override fun onResultCallback(result: String): Boolean {
        loginActivity.receiveBoxSecret(result)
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
         * Written by start right after startActivity returns, which is before this activity's
         * result can arrive. Without a prior start call, the lateinit read throws.
         */
        private lateinit var loginActivity : LoginByBoxActivity

        fun start(loginActivity: LoginByBoxActivity) {
            loginActivity.startActivity(Intent(loginActivity, ScanBoxSecretActivity::class.java))
            this.loginActivity = loginActivity
        }
    }
}
