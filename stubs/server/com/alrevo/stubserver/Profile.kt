// Stand-in server (see StubServer.kt): the profile, avatar, feedback, push registration and system notices.
package com.alrevo.stubserver

internal fun StubServer.profileRoutes() {
    route("GET", "/medreminder/userprofile/basic") { call ->
        val user = store.user(call)
        ok("phone" to user.phone, *user.profile.toList().toTypedArray())
    }
    // Only the fields sent change; the app names the patient flag "patient", the reply "isPatient".
    route("POST", "/medreminder/userprofile/basic") { call ->
        val user = store.users.find { it.userid == call.param("userId") } ?: throw Fail("用户不存在")
        val json = call.json!!
        for ((field, key) in listOf("patient" to "isPatient", "isPatient" to "isPatient", "name" to "name",
                "gender" to "gender", "height" to "height", "birthday" to "birthday")) {
            json.get(field)?.takeIf { !it.isJsonNull }?.let { user.profile[key] = it.asJsonPrimitive.let { p -> if (p.isBoolean) p.asBoolean else p.value() } }
        }
        ok()
    }
    route("POST", "/medreminder/user/upload-avatar") { call ->
        val user = store.user(call)
        user.portrait = store.saveFile(call.files.getValue("photo"), port)
        ok("url" to user.portrait)
    }
    // Retrofit (util/ApiService): answers with "error" instead of "code".
    route("POST", "/feedback") { call ->
        store.feedback += listOf("userid", "contact", "text").associateWith { call.param(it) }
        store.users.find { it.userid == call.param("userid") }?.earn(6)
        ok("error" to 0, "message" to "谢谢您的反馈意见")
    }
    // The phone's push registration, one per push service.
    route("POST", "/medreminder/push/add-push-phone") { call ->
        val user = store.users.find { it.userid == call.param("userId") } ?: throw Fail("用户不存在")
        user.pushTokens[call.param("pushType")] = call.json!!.keySet().associateWith { call.param(it) }
        ok()
    }
    route("POST", "/medreminder/push/removetoken") { call ->
        val user = store.user(call)
        if (user.pushTokens[call.param("type")]?.get("pushToken") == call.param("token")) user.pushTokens.remove(call.param("type"))
        ok()
    }
    route("GET", "/medreminder/push/sysmsg") { call ->
        val user = store.user(call)
        ok("data" to store.notices.map { it.toJson(it.id in user.readNotices) })
    }
    // The ids come joined by ", ".
    route("POST", "/medreminder/push/set-sysmsg-read") { call ->
        val user = store.user(call)
        user.readNotices += call.param("msgid").split(", ").filter { it.isNotEmpty() }
        user.earn(102)
        ok()
    }
}
