package com.alrevo.medreminder

import android.widget.EditText
import com.alrevo.medreminder.model.Persistence
import com.alrevo.medreminder.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val store get() = TestServer.server.store

    private fun login(user: String, password: String): LoginActivity {
        val screen = open(LoginActivity::class.java)
        screen.type(R.id.edit_user, user)
        screen.type(R.id.edit_pwd, password)
        screen.tap("登录")
        return screen
    }

    private fun code(phone: String): String {
        waitFor { store.authCodes.keys.any { it.first == phone } }
        return store.authCodes.entries.first { it.key.first == phone }.value
    }

    @Test
    fun logInByPhoneOpensTheMainScreen() {
        val user = TestServer.loggedInUser()
        Persistence.removeUserInfo(open(LoginActivity::class.java))
        login("13800000000", "secret1")
        assertEquals("MainActivity", nextStartedScreen())
        assertEquals(user.userid, Persistence.getUserId(open(LoginActivity::class.java)))
    }

    @Test
    fun anInputOtherThanElevenCharactersIsAUserId() {
        val user = TestServer.loggedInUser()
        login(user.userid, "secret1")
        assertEquals("MainActivity", nextStartedScreen())
    }

    @Test
    fun loginRefusals() {
        TestServer.loggedInUser()
        login("13800000000", "")
        assertEquals("请填写用户名和密码", latestDialogMessage())
        login("13800000000", "wrong1")
        assertEquals("密码错误", latestDialogMessage())
    }

    @Test
    fun registerReturnsToLoginWithThePhone() {
        TestServer.fresh()
        val login = open(LoginActivity::class.java)
        login.tap("注册")
        val register = openStarted()
        register.type(R.id.edit_phone, "13900000001")
        register.tap("发送验证码")
        register.type(R.id.edit_authcode, code("13900000001"))
        register.type(R.id.edit_pwd, "secret2")
        register.type(R.id.edit_nickname, "小红")
        register.tap("注册")
        assertEquals("注册成功", latestDialogMessage())
        assertEquals("13900000001", login.findViewById<EditText>(R.id.edit_user).text.toString())
        assertEquals("小红", store.users.single().nickname)
    }

    @Test
    fun registerRefusals() {
        TestServer.fresh()
        val register = open(RegisterActivity::class.java)
        register.type(R.id.edit_phone, "13900000001")
        register.type(R.id.edit_authcode, "123456")
        register.type(R.id.edit_nickname, "小红")
        register.type(R.id.edit_pwd, "12345")
        register.tap("注册")
        assertEquals("密码不能少于6位", latestDialogMessage())
        register.type(R.id.edit_pwd, "123456")
        register.tap("注册")
        assertEquals("验证码错误", latestDialogMessage())
        assertEquals(0, store.users.size)
        confirmLatestDialog()
        store.register("13900000001", "secret2", "小红")
        register.tap("发送验证码")
        assertEquals("该手机号已注册", latestDialogMessage())
    }

    @Test
    fun resetForgottenPassword() {
        val user = TestServer.loggedInUser()
        val login = open(LoginActivity::class.java)
        login.tap("忘记密码")
        val reset = openStarted()
        reset.type(R.id.edit_phone, "13800000000")
        reset.tap("发送验证码")
        reset.type(R.id.edit_authcode, code("13800000000"))
        reset.type(R.id.edit_pwd, "newsecret")
        reset.tap("确定")
        assertEquals("密码重置成功，请用新密码登录", latestDialogMessage())
        assertEquals("newsecret", user.password)
    }

    @Test
    fun changePasswordFromTheProfile() {
        val user = TestServer.loggedInUser()
        val change = open(ChangePwdActivity::class.java)
        change.type(R.id.edit_phone, "13800000000")
        change.tap("发送验证码")
        change.type(R.id.edit_authcode, code("13800000000"))
        change.type(R.id.edit_pwd, "changed1")
        change.tap("确定")
        waitFor { change.isFinishing }
        assertEquals("changed1", user.password)
    }

    @Test
    fun bindAPhone() {
        val user = TestServer.loggedInUser()
        val bind = open(BindPhoneActivity::class.java)
        bind.type(R.id.edit_phone, "13700000000")
        bind.tap("发送验证码")
        bind.type(R.id.edit_authcode, "000000")
        bind.tap("绑定")
        assertEquals("验证码错误", latestDialogMessage())
        bind.type(R.id.edit_authcode, code("13700000000"))
        bind.tap("绑定")
        waitFor { bind.isFinishing }
        assertEquals("13700000000", user.phone)
    }

    @Test
    fun logOutFromSettings() {
        TestServer.loggedInUser()
        launchApp()
        open(SettingActivity::class.java).tap("退出登录")
        assertEquals("LoginActivity", nextStartedScreen())
        assertEquals("", Persistence.getUserId(open(LoginActivity::class.java)))
    }

    @Test
    fun writeOffTheAccount() {
        TestServer.loggedInUser()
        launchApp()
        open(AccountActivity::class.java).tap("注销账号")
        confirmLatestDialog()
        assertEquals("LoginActivity", nextStartedScreen())
        assertEquals(0, store.users.size)
    }

    @Test
    fun weChatLogin() {
        TestServer.fresh()
        open(LoginActivity::class.java).tap("微信登录")
        assertEquals("您未安装微信", latestDialogMessage())
        // WeChat hands the login's code to the app's entry activity.
        Robolectric.buildActivity(WXEntryActivity::class.java).create().get().onResp(SendAuth.Resp().apply { code = "wx-code-1" })
        openStarted()
        assertEquals("MainActivity", nextStartedScreen())
        assertEquals('2', store.users.single().userid[0])
    }

    @Test
    fun qqLogin() {
        TestServer.fresh()
        open(LoginActivity::class.java).tap("QQ登录")
        assertEquals(0, store.users.size)
        Tencent.answerNextLogin("openid-1", "token-1")
        open(LoginActivity::class.java).tap("QQ登录")
        assertEquals("MainActivity", nextStartedScreen())
        assertEquals('3', store.users.single().userid[0])
    }

    @Test
    fun logInWithTheBoxSecret() {
        TestServer.fresh()
        val screen = open(LoginByBoxActivity::class.java)
        grantCamera()
        screen.tap("扫码登录")
        openStarted()
        scanQrCode("box-secret-1")
        assertEquals("MainActivity", nextStartedScreen())
        assertEquals(listOf("BOX0001"), store.users.single().boxes)
        assertFalse(Persistence.getUserAndBox(screen).second.isEmpty())
    }
}
