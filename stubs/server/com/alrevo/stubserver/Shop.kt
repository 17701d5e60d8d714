package com.alrevo.stubserver

internal fun StubServer.shopRoutes() {
    route("GET", "/medreminder/user/address") { call ->
        ok(*(store.user(call).address ?: emptyMap()).toList().toTypedArray())
    }
    route("POST", "/medreminder/user/address") { call ->
        val user = store.users.find { it.userid == call.param("userId") } ?: throw Fail("用户不存在")
        val json = call.json!!
        user.address = mapOf(
            "name" to call.param("name"), "phone" to call.param("phone"),
            "area" to json.getAsJsonArray("area").map { it.asString }, "address" to call.param("address")
        )
        ok()
    }
}
