/*
 * Lets a user reset a password by phone number and code. The code button checks for an
 * 11-character phone, starts a countdown on itself and asks Repo to send a code. The reset button
 * checks the code and password, shows a wait dialog and posts the reset. On success, the
 * LoginActivity stored by start is given the phone number and this screen closes.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.alertMessageDialog
import com.alrevo.medreminder.util.CountDownUtil

class ResetPwdActivity: BaseActivity() {
    companion object {
        /**
         * Set by start before launching, and read only in the reset success callback.
         */
        lateinit var loginActivity: LoginActivity
        fun start(loginActivity: LoginActivity) {
            this.loginActivity = loginActivity
            loginActivity.startActivity(Intent(loginActivity, ResetPwdActivity::class.java))
        }
    }
    val instance = this


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_pwd)
        setSupportActionBar(findViewById(R.id.reset_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Button>(R.id.btn_authcode).setOnClickListener {handleBtnAuthCodeClicked()}
        findViewById<Button>(R.id.btn_reset).setOnClickListener { handleBtnResetClicked()}
    }
    private fun handleBtnAuthCodeClicked() {
        val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
        // Only the length is checked, so any 11 characters pass.
        if (phone.length == 11) {
            val btn = findViewById<Button>(R.id.btn_authcode)
            val countDownUtil = CountDownUtil(btn)
            countDownUtil.start()
            // The lambda stops the button's countdown whenever Repo calls it.
            Repo.postAuthCode(this, phone, 2) { countDownUtil.stop() }
        } else {
            alertMessageDialog(this,"您输入的手机号有误")
        }
    }
    private fun handleBtnResetClicked() {
        val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
        val code = findViewById<EditText>(R.id.edit_authcode).text.toString()
        val pwd = findViewById<EditText>(R.id.edit_pwd).text.toString()
        if (code.isBlank()) {
            alertMessageDialog(this,"请输入验证码")
            return
        }
        // The rule is at least 6 characters, not all whitespace.
        if (pwd.isBlank() || pwd.length < 6) {
            alertMessageDialog(this,"密码不能少于6位")
            return
        }

        // Both Repo callbacks dismiss this dialog, so it closes whether the reset fails or
        // succeeds.
        val pd = ProgressDialog.show(this, "", "请稍等")
        // On success, the login screen gets the phone number before this screen finishes.
        Repo.postResetPwd(this, phone,pwd,code,
            errorCallback = {
                pd.dismiss()
            },
            successCallback = {
                pd.dismiss()
                loginActivity.handleResetPwdSuccess(phone)
                instance.finish()
            }
        )
    }

}
