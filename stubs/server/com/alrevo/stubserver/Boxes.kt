package com.alrevo.stubserver

internal fun StubServer.boxRoutes() {
    route("GET", "/medreminder/user/box") { call ->
        val box = store.user(call).boxes.firstOrNull()?.let { id -> store.boxes.find { it.boxId == id } }
        ok("boxId" to box?.boxId, "model" to box?.model, "isOnline" to box?.isOnline, "bindTime" to box?.bindTime)
    }
}
