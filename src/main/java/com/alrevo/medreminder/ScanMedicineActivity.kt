/*
 * Scans product barcodes with the camera, looks up the medicine's instructions for accepted codes,
 * writes the chosen name and barcode back to the reminder screen that opened it, and then opens
 * the instruction screen. The companion's start stores the calling ReminderActivity and the
 * current medicine name in static fields before launching, so it must run before this activity is
 * created. CaptureHelper is built in onCreate and then receives each lifecycle callback. Decoding
 * does not restart on its own after a result, so every error path restarts it when its dialog is
 * dismissed.
 */
package com.alrevo.medreminder

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.SurfaceView
import android.widget.ImageView
import com.alrevo.medreminder.model.MedicineInstructionResponse
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.alertConfirmDialog
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.checkPermission
import com.alrevo.medreminder.util.requestPermission
import com.king.zxing.CaptureHelper
import com.king.zxing.DecodeFormatManager
import com.king.zxing.OnCaptureCallback
import com.king.zxing.ViewfinderView

class ScanMedicineActivity : BaseActivity(), OnCaptureCallback {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)
        setSupportActionBar(findViewById(R.id.scan_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        initScan()
    }

    /**
     * Assigned in initScan during onCreate, so onResume, onPause and onDestroy can use it.
     */
    private lateinit var captureHelper: CaptureHelper

    private fun initScan() {
        captureHelper = CaptureHelper(
            this, findViewById<SurfaceView>(R.id.surfaceView),
            findViewById<ViewfinderView>(R.id.viewfinderView),
            findViewById<ImageView>(R.id.ivTorch)
        )
        captureHelper.setOnCaptureCallback(this)
        captureHelper.onCreate()
        // Continuous scanning with auto-restart off: after one result, decoding waits until
        // restartPreviewAndDecode is called, and only product barcode formats are decoded.
        captureHelper.continuousScan(true)
            .autoRestartPreviewAndDecode(false)
            .playBeep(true).vibrate(true).decodeFormats(DecodeFormatManager.PRODUCT_FORMATS)
    }

    /**
     * Returns true on both branches, so this method handles every result itself.
     */
    override fun onResultCallback(result: String): Boolean {
        // Only 13-digit barcodes starting with "69" are looked up
        return if (result.length == 13 && result.take(2) == "69") {
            Repo.fetchMedicineInstruction(this, result, {
                val medicineName = it.name
                // A blank former name skips the question. If a name was passed to start and it
                // differs from the scanned one, for example "A" before and "B" scanned, the user
                // chooses which name to keep. The barcode and the fetched instruction are stored
                // with either choice.
                if (formerMedicineName.isNotBlank()) {
                    if (formerMedicineName != medicineName) {
                        alertConfirmDialog(
                            this,
                            "扫描结果与当前药品名称不同，是否替换？",
                            {
                                updateTherapyAndStartInstructionActivity(medicineName, result, it)
                            }, {
                                updateTherapyAndStartInstructionActivity(formerMedicineName, result, it)
                            }
                        )
                        // Without this return, execution would fall through to the update below
                        // and the instruction screen would also open before the user answers.
                        return@fetchMedicineInstruction
                    }
                }
                updateTherapyAndStartInstructionActivity(medicineName, result, it)
            }, { _, _, msg ->
                alertMessageDialog(this, msg ?: "") {
                    captureHelper.restartPreviewAndDecode()
                }
            })
            true
        } else {
            alertMessageDialog(this, "暂时仅支持「69」开头的13位条形码") {
                captureHelper.restartPreviewAndDecode()
            }
            true
        }
    }

    /**
     * Updates the stored ReminderActivity directly, then finishes so that going back from the
     * instruction screen skips the scanner.
     */
    fun updateTherapyAndStartInstructionActivity(
        medicineName: String,
        barcode: String,
        instruction: MedicineInstructionResponse
    ) {
        reminderActivity.updateTherapyMedicineAndBarcode(
            medicineName, barcode
        )
        MedicineInstructionActivity.start(this, barcode, instruction)
        finish()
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
         * Static reference to the caller. Reading it before start has run throws, because it is
         * lateinit.
         */
        private lateinit var reminderActivity: ReminderActivity
        lateinit var formerMedicineName: String

        fun start(reminderActivity: ReminderActivity, medicineName: String) {
            this.reminderActivity = reminderActivity
            formerMedicineName = medicineName
            if (checkPermission(reminderActivity, Manifest.permission.CAMERA)) {
                reminderActivity.startActivity(
                    Intent(reminderActivity, ScanMedicineActivity::class.java)
                )
            } else {
                // The scanner is not launched here; request code 2 comes back to ReminderActivity.
                requestPermission(reminderActivity, Manifest.permission.CAMERA, 2)
            }
        }
    }
}
