package com.alrevo.stubserver

internal fun StubServer.accountRoutes() {
    route("POST", "/medreminder/authcode/sms") { call ->
        store.sendAuthCode(call.param("phone"), call.param("type"))
        ok()
    }
    // The Retrofit calls (util/ApiService) answer with "error" instead of "code".
    route("GET", "/authcode") { call ->
        store.sendAuthCode(call.param("phone"), call.param("type"))
        ok("error" to 0, "message" to "验证码已发送")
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
}

internal fun loginReply(user: User) = ok(
    "userid" to user.userid, "nickname" to user.nickname, "portrait" to user.portrait, "phone" to user.phone,
    "sms" to user.sms, "boxes" to user.boxes, "clinicProject" to null
)
