/*
 * Lets the user reset their password with a phone verification code. One button requests a code
 * for the typed number and runs a countdown on itself. The other button checks the code and the
 * new password, then submits them behind a wait dialog. Both requests go through Repo, and the
 * screen closes itself only from the reset request's second callback.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.CountDownUtil
import com.alrevo.medreminder.util.alertMessageDialog
import kotlinx.android.synthetic.main.activity_reset_pwd.*

class ChangePwdActivity : BaseActivity() {

    private val instance=this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)
        setSupportActionBar(reset_toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar_title.text="修改密码"

        btn_authcode.setOnClickListener { handleBtnAuthCodeClicked() }
        btn_reset.setOnClickListener { handleBtnResetClicked() }
    }

    private fun handleBtnAuthCodeClicked() {
        val phone = edit_phone.text.toString()
        // Only an 11-character input is sent, so a 10-digit number shows the error dialog instead.
        if (phone.length == 11) {
            val util = CountDownUtil(btn_authcode)
            util.start()
            // The callback stops the countdown started just above.
            Repo.postAuthCode(this, phone, 2, {util.stop()})
        } else {
            alertMessageDialog(this, "您输入的手机号有误")
        }
    }

    private fun handleBtnResetClicked() {
        val phone = edit_phone.text.toString()
        val authCode = edit_authcode.text.toString()
        val pwd = edit_pwd.text.toString()
        if (authCode.isBlank()) {
            alertMessageDialog(this, "请输入验证码")
            return
        }
        // Blank or short passwords are refused; for example "12345" has length 5 and stops here.
        if (pwd.isBlank() || pwd.length < 6) {
            alertMessageDialog(this, "密码不能少于6位")
            return
        }

        val progress = ProgressDialog.show(this, "", "请稍等")
        // The first callback only hides the wait dialog and leaves the user on the form, while the
        // second also finishes the activity.
        Repo.postResetPwd(this, phone, pwd, authCode,
                {progress.dismiss()},
                {
                    progress.dismiss()
                    instance.finish()
                }
        )
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ChangePwdActivity::class.java)
            context.startActivity(intent)
        }
    }
}
