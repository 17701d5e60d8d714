package com.alrevo.stubserver

import kotlin.random.Random

internal fun StubServer.accountRoutes() {
    route("POST", "/medreminder/authcode/sms") { call ->
        // The code would go out by SMS; here it stays in the store.
        store.authCodes[call.param("phone") to call.param("type")] = "%06d".format(Random.nextInt(1000000))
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
}

internal fun loginReply(user: User) = ok(
    "userid" to user.userid, "nickname" to user.nickname, "portrait" to user.portrait, "phone" to user.phone,
    "sms" to user.sms, "boxes" to user.boxes, "clinicProject" to null
)
