/*
 * Handles sign-in by password, WeChat or QQ. All three routes end in handleLogin, which saves the
 * user info, opens MainActivity and closes this screen. The WeChat button sends an auth request
 * and finishes this screen. The result comes back through start(), which stashes a code or an
 * error message in companion fields for onCreate to consume once. For QQ, the SDK result must be
 * routed through onActivityResult into qqLoginListener. That listener posts the openid and token
 * to Repo.
 */
package com.alrevo.medreminder

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.model.Repo
import com.alrevo.medreminder.util.alertMessageDialog
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import org.json.JSONObject

class LoginActivity : BaseActivity() {
    private val instance = this

    companion object {
        private var qqAppId = "YOUR_QQ_APP_ID"
        private var wechatAuthCode = ""
        private var wechatErrMsg = ""
        /**
         * Both values default to empty, so a plain start opens the normal login form without
         * auto-login or an error dialog.
         */
        fun start(context: Context, wechatCode: String = "", errMsg: String = "") {
            LoginActivity.wechatAuthCode = wechatCode
            LoginActivity.wechatErrMsg = errMsg

            val intent = Intent(context, LoginActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // A non-blank code means the WeChat authorisation returned here, so log in with it right
        // away. The code and message are used once, so a recreated screen does not repeat them.
        if (wechatAuthCode.isNotBlank()) {
            // 显示转圈圈对话框
            val progressDialog = ProgressDialog.show(instance, "", MSG_WAIT_LOGIN)
            // Both lambdas dismiss the progress dialog, so it closes whichever one Repo calls.
            Repo.postLoginWechat(this, wechatAuthCode, {
                // 请求结束回调
                progressDialog.dismiss()
            }) { loginResponse ->
                progressDialog.dismiss()

                // Only the first box id is kept; an empty box list yields null, which handleLogin
                // turns into "".
                handleLogin(loginResponse.userid, loginResponse.nickname, loginResponse.portrait, loginResponse.boxes.firstOrNull())
            }
            wechatAuthCode = ""
        } else if (wechatErrMsg.isNotBlank()) {
            alertMessageDialog(this, wechatErrMsg)
            wechatErrMsg = ""
        }
    }

    fun handleRegisterSuccess(phone: String) {
        // 填充手机号到用户名中
        val editUser = findViewById<EditText>(R.id.edit_user)
        editUser.setText(phone)
        // 让用户凭直觉直接填入密码
        val editPwd = findViewById<EditText>(R.id.edit_pwd)
        editPwd.requestFocus()
        // 另外显示提示
        alertMessageDialog(this, "注册成功")
    }

    fun handleResetPwdSuccess(phone: String) {
        // 填充手机号到用户名中
        val editUser = findViewById<EditText>(R.id.edit_user)
        editUser.setText(phone)
        // 让用户凭直觉直接填入密码
        val editPwd = findViewById<EditText>(R.id.edit_pwd)
        editPwd.requestFocus()
        // 另外显示提示
        alertMessageDialog(this, "密码重置成功，请用新密码登录")
    }

    fun onBtnLoginClicked(view: View) {
        val editUser = findViewById<EditText>(R.id.edit_user)
        var username = editUser.text.toString()
        val editPwd = findViewById<EditText>(R.id.edit_pwd)
        val password = editPwd.text.toString()

        if (username.isNotBlank() && password.isNotBlank()) {
            // 输入验证合法，显示转圈圈对话框
            val progressDialog = ProgressDialog.show(instance, "", MSG_WAIT_LOGIN)

            var phone = ""
            // Only the length is checked. An 11-character entry is sent as the phone with the
            // username blank, while an 8-character one is sent as the username with the phone
            // blank.
            if (username.length == 11) {
                // 假设输入的是手机号
                phone = username
                username = ""
            }
            Repo.postLogin(this, username, phone, password, {
                // 请求结束回调
                progressDialog.dismiss()
            }) { loginResponse ->
                progressDialog.dismiss()

                handleLogin(loginResponse.userid, loginResponse.nickname, loginResponse.portrait, loginResponse.boxes.firstOrNull())
            }
        } else {
            alertMessageDialog(this, "请填写用户名和密码")
        }
    }

    fun onBtnLoginWechatClicked(view: View) {
        if (!MyApplication.wxApi.isWXAppInstalled) {
            alertMessageDialog(this, "您未安装微信")
            return
        }
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "pillbox"
        MyApplication.wxApi.sendReq(req)
        // The screen closes at once, so a WeChat result must reopen it through start() to continue
        // the login.
        finish()
    }

    private val qqLoginListener = object : IUiListener {
        override fun onError(e: UiError?) {
            // Errors are only printed to stdout; the user sees no dialog.
            val s = "onError: code:" + e?.errorCode + ", msg:" +
                    e?.errorMessage + ", detail:" + e?.errorDetail
            println(s)
        }

        override fun onComplete(response: Any?) {
            (response as? JSONObject)?.also {
                val qqOpenId = it.getString("openid")
                val accessToken = it.getString("access_token")

                // 显示转圈圈对话框
                val progressDialog = ProgressDialog.show(instance, "", MSG_WAIT_LOGIN)
                Repo.postLoginQQ(instance, qqOpenId, accessToken, {
                    // 请求结束回调
                    progressDialog.dismiss()
                }) { loginResponse ->
                    progressDialog.dismiss()

                    handleLogin(loginResponse.userid, loginResponse.nickname, loginResponse.portrait, loginResponse.boxes.firstOrNull())
                }

                // This prints the whole QQ response, including the access token, to stdout.
                println(it)
            }
        }

        override fun onCancel() {
            alertMessageDialog(this@LoginActivity, "您已取消")
        }
    }

    fun onBtnLoginQQClicked(view: View) {
        // The listener only fires when onActivityResult forwards the SDK's result to it.
        val tencent = Tencent.createInstance(qqAppId, applicationContext)
        tencent.login(this, "all", qqLoginListener)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without this forwarding, qqLoginListener never receives onComplete, onError or onCancel
        // after the QQ screen returns.
        Tencent.onActivityResultData(requestCode, resultCode, data, qqLoginListener)
    }

    fun onBtnRegisterClicked(view: View) {
        RegisterActivity.start(this)
    }

    fun onBtnResetPwdClicked(view: View) {
        ResetPwdActivity.start(this)
    }

    /**
     * Null portrait and box id are stored as empty strings, so Persistence always receives
     * non-null values.
     */
    fun handleLogin(userId: String, nickname: String, portraitOrNull: String?, boxIdOrNull: String?) {
        val portrait = portraitOrNull ?: ""
        val boxId = boxIdOrNull ?: ""

        // 保存业务数据
        Persistence.saveUserInfo(application, userId, nickname, portrait, boxId)

        // 显示主窗口
        MainActivity.start(this)

        // Finishing removes the login screen, so Back from MainActivity does not return here.
        finish()
    }
}
