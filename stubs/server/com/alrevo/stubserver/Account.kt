// Stand-in server (see StubServer.kt): sign-up, the logins, passwords, phone binding and the user's info.
package com.alrevo.stubserver

internal fun StubServer.accountRoutes() {
    route("POST", "/medreminder/authcode/sms") { call ->
        store.sendAuthCode(call.param("phone"), call.param("type"))
        ok()
    }
    route("POST", "/medreminder/user/signup") { call ->
        store.checkAuthCode(call.param("phone"), call.param("authcode"))
        store.register(call.param("phone"), call.param("password"), call.param("nickname"))
        ok()
    }
    route("POST", "/medreminder/user/login") { call ->
        val phone = call.param("phone")
        val userid = call.param("userid")
        val user = store.users.find { if (phone.isNotEmpty()) it.phone == phone else it.userid == userid } ?: throw Fail("用户不存在")
        if (user.password != call.param("pwd")) throw Fail("密码错误")
        loginReply(user)
    }
    route("POST", "/medreminder/user/loginwithboxsecret") { call ->
        val box = store.box(secret = call.param("boxsecret"))
        val owner = store.users.find { box.boxId in it.boxes }
        val user = owner ?: store.newUser("1", "药盒用户").also { it.boxes += box.boxId }
        loginReply(user) + ("isFirstLogin" to (owner == null))
    }
    // WeChat's and QQ's servers are outside: the code and the openid stand for the person.
    route("POST", "/medreminder/user/loginwithwechat") { call ->
        loginReply(store.socialUser("2", "wechat:" + call.param("authcode"), "微信用户"))
    }
    route("POST", "/medreminder/user/loginwithqq") { call ->
        loginReply(store.socialUser("3", "qq:" + call.param("openid"), "QQ用户"))
    }
    route("POST", "/medreminder/user/resetpwd") { call ->
        store.checkAuthCode(call.param("phone"), call.param("authcode"))
        val user = store.users.find { it.phone == call.param("phone") } ?: throw Fail("该手机号未注册")
        user.password = call.param("password")
        ok()
    }
    route("POST", "/medreminder/user/bindphone") { call ->
        val user = store.user(call)
        store.checkAuthCode(call.param("phone"), call.param("authcode"))
        if (store.users.any { it.phone == call.param("phone") && it !== user }) throw Fail("该手机号已绑定其他账号")
        user.phone = call.param("phone")
        ok()
    }
    route("POST", "/medreminder/user/writeoff") { call ->
        store.users.remove(store.user(call))
        ok()
    }
    route("GET", "/medreminder/user/userinfo") { call ->
        val user = store.user(call)
        ok("userid" to user.userid, "nickname" to user.nickname, "portrait" to user.portrait, "phone" to user.phone, "sms" to user.sms)
    }

    // The Retrofit calls (util/ApiService) answer with "error" instead of "code".
    route("GET", "/authcode") { call ->
        store.sendAuthCode(call.param("phone"), call.param("type"))
        ok("error" to 0, "message" to "验证码已发送")
    }
    route("POST", "/patientsignup") { call ->
        store.checkAuthCode(call.param("phone"), call.param("code"))
        if (call.param("pwd").length < 6) throw Fail("密码不能少于6位")
        store.register(call.param("phone"), call.param("pwd"), call.param("nickname"))
        ok("error" to 0, "message" to "注册成功")
    }
}

internal fun loginReply(user: User) = ok(
    "userid" to user.userid, "nickname" to user.nickname, "portrait" to user.portrait, "phone" to user.phone,
    "sms" to user.sms, "boxes" to user.boxes, "clinicProject" to user.doctor?.brief()
)
