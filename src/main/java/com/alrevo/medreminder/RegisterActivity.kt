/*
 * Registers a patient account through HttpUtil.api in two steps: one handler requests an auth code
 * for the phone number, and the other sends phone, code, password and nickname. Both check the
 * input locally first, send the request asynchronously through Retrofit, and show any failure in
 * an alert dialog. A successful registration hands the phone number back to the LoginActivity that
 * was stored by the companion's start, then closes this screen. The screen must therefore be
 * opened through start, so that the field is set before a registration can succeed.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.alrevo.medreminder.model.ResponseSimple
import com.alrevo.medreminder.util.CountDownUtil
import com.alrevo.medreminder.util.HttpUtil
import com.alrevo.medreminder.util.alertMessageDialog

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RegisterActivity : BaseActivity() {
    /**
     * Kept so that the anonymous Retrofit callbacks can pass the activity to dialogs and call
     * finish, where `this` would mean the callback object.
     */
    private val instance = this

    /**
     * Sent unchanged as the second argument of every getAuthCode request.
     */
    private val sign = " "

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        setSupportActionBar(findViewById(R.id.register_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    fun onBtnAuthCodeClicked(view: View) {
        val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
        // Only the length is checked, so a 10-character entry is rejected before any request is
        // made.
        if (phone.length != 11) {
            alertMessageDialog(this,"您输入的手机号有误")
            return
        }

        val btn = findViewById<Button>(R.id.btn_authcode)
        // The countdown on the button starts before the request is sent, so it also runs when the
        // request then fails.
        CountDownUtil(btn).start()
        val http = HttpUtil.api
        http.getAuthCode(phone, sign, 0).enqueue(object : Callback<ResponseSimple> {
            override fun onResponse(
                call: Call<ResponseSimple>,
                response: Response<ResponseSimple>
            ) {
                // Retrofit gives no body for a non-2xx status, so a 500, for example, shows
                // MSG_ACCESS_ERROR_PREFIX followed by 500. A body with error 0 shows nothing.
                if (response.body() == null) {
                    alertMessageDialog(instance, MSG_ACCESS_ERROR_PREFIX + response.code())
                    return
                }
                // A nonzero error code is a server-side rejection, and its message is shown as is.
                if (response.body()!!.error != 0) alertMessageDialog(instance, response.body()!!.message)
            }

            override fun onFailure(call: Call<ResponseSimple>, t: Throwable) {
                alertMessageDialog(instance, MSG_CONN_ERROR)
            }
        })
    }

    /**
     * The checks run in the order code, nickname, password, and only the first failure is shown.
     * The phone number is not checked again here.
     */
    fun onBtnRegisterClicked(view: View) {
        val phone = findViewById<EditText>(R.id.edit_phone).text.toString()
        val code = findViewById<EditText>(R.id.edit_authcode).text.toString()
        val password = findViewById<EditText>(R.id.edit_pwd).text.toString()
        val nickname = findViewById<EditText>(R.id.edit_nickname).text.toString()

        if (code.isBlank()) {
            alertMessageDialog(this,"请输入验证码")
            return
        }

        if (nickname.isBlank()) {
            alertMessageDialog(this,"请输入昵称")
            return
        }

        // isBlank also covers the empty string, so any password of 0 to 5 characters is rejected
        // and 6 characters pass. A password of six spaces is blank and is rejected as well.
        if (password.isBlank() || password.length < 6) {
            alertMessageDialog(this,"密码不能少于6位")
            return
        }

        // The dialog is dismissed first in both callbacks, so it closes however the request ends.
        val progress = ProgressDialog.show(this, "", "请稍等")
        val http = HttpUtil.api
        http.registerPatient(phone, code, password, nickname).enqueue(object : Callback<ResponseSimple> {
            override fun onResponse(
                call: Call<ResponseSimple>,
                response: Response<ResponseSimple>
            ) {
                progress.dismiss()
                val body = response.body()
                if (body == null) {
                    alertMessageDialog(
                        instance,
                        MSG_ACCESS_ERROR_PREFIX + response.code()
                    )
                    return
                }
                if (body.error != 0) {
                    alertMessageDialog(instance, body.message)
                    return
                }

                // Reached only when error is 0: the login screen receives the phone number, and
                // then this screen closes.
                loginActivity.handleRegisterSuccess(phone)
                instance.finish()
            }

            override fun onFailure(call: Call<ResponseSimple>, t: Throwable) {
                progress.dismiss()
                alertMessageDialog(instance, MSG_CONN_ERROR)
            }
        })
    }

    companion object {
        /**
         * Set only by start, and read only after a successful registration.
         */
        private lateinit var loginActivity: LoginActivity

        fun start(loginActivity: LoginActivity) {
            RegisterActivity.loginActivity = loginActivity
            loginActivity.startActivity(Intent(loginActivity, RegisterActivity::class.java))
        }
    }
}
