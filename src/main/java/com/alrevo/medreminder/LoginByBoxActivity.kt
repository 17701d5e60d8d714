/*
 * Handles login with a box secret, gated on the camera permission. The button starts
 * ScanBoxSecretActivity if the camera permission is already granted, and otherwise asks for it.
 * The permission result then opens the scanner if access was granted. receiveBoxSecret shows a
 * blocking progress dialog and passes the secret to Repo.postLoginByBox.
 */
package com.alrevo.medreminder

import android.Manifest
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.checkPermission
import com.alrevo.medreminder.util.requestPermission

class LoginByBoxActivity : AppCompatActivity() {
    private val instance = this
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_by_box)
        initViews()
    }

    fun initViews() {
        findViewById<Button>(R.id.btn_login_by_box).setOnClickListener {
            if (checkPermission(this, Manifest.permission.CAMERA))
                ScanBoxSecretActivity.start(this)
            else
                requestPermission(this, Manifest.permission.CAMERA)
        }
    }

    fun receiveBoxSecret(boxSecret: String) {
        val dialog = ProgressDialog.show(instance, "", MSG_WAIT_LOGIN)
        // Both callbacks dismiss the dialog, so it closes whichever one Repo invokes. Only the
        // second callback goes on to open MainActivity.
        Repo.postLoginByBox(this, boxSecret, {
            dialog.dismiss()
        }, {
            dialog.dismiss()
            MainActivity.start(this)
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Checks only the first result, without looking at requestCode. The emptiness check stops
        // an index error when the result array is empty.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            ScanBoxSecretActivity.start(this)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, LoginByBoxActivity::class.java))
        }
    }
}
