/*
 * A screen for binding a phone number. The user types an 11-character number and taps the code
 * button, which starts a countdown on that button while a code request is sent. The user then taps
 * the bind button, which needs a non-blank code and shows a progress dialog until the request
 * finishes. The activity closes only when the bind succeeds.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.Toolbar
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.CountDownUtil
import com.alrevo.medreminder.util.alertMessageDialog

class BindPhoneActivity : BaseActivity() {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, BindPhoneActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * The bind success callback uses this to finish the activity.
     */
    private val instance = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)

        val toolbar = findViewById<Toolbar>(R.id.bind_phone_toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<Button>(R.id.btn_authcode).setOnClickListener {
            handleBtnAuthCodeClicked()
        }
        findViewById<Button>(R.id.btn_bind_phone).setOnClickListener {
            handleBtnBindPhoneClicked()
        }
    }

    private fun handleBtnAuthCodeClicked() {
        val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
        // Only the length is checked, not whether every character is a digit; anything else shows
        // an error dialog and sends no request.
        if (phone.length == 11) {
            val btnAuthCode = findViewById<Button>(R.id.btn_authcode)
            // The countdown is tied to this button and starts before the request goes out, so a
            // repeat tap can't start a second request at the same moment.
            val util = CountDownUtil(btnAuthCode)
            util.start()
            // The trailing callback stops the countdown started just above.
            Repo.postAuthCode(this, phone, 2) {
                util.stop()
            }
        } else {
            alertMessageDialog(this, "您输入的手机号有误")
        }
    }

    private fun handleBtnBindPhoneClicked() {
        val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
        val authcode = findViewById<EditText>(R.id.edit_authcode).text.toString()
        // Only the code is checked here, and a code of only spaces counts as blank; the phone
        // number is sent as typed.
        if (authcode.isBlank()) {
            alertMessageDialog(this, "请输入验证码")
            return
        }
        val progress = ProgressDialog.show(this, "", "请稍等")
        // Both callbacks dismiss the progress dialog, so it is never left showing, but only the
        // success callback closes the screen.
        Repo.postBindPhone(this, phone, authcode, errorCallback = {
            progress.dismiss()
        }) {
            progress.dismiss()
            instance.finish()
        }
    }

}
