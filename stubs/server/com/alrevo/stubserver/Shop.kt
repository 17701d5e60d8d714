package com.alrevo.stubserver

/** The SMS packs PaySmsActivity sells, by sku: the number of messages and the price. */
private val SMS_PACKS = mapOf(1 to (10 to 5.0), 2 to (50 to 20.0), 3 to (100 to 35.0))

internal fun StubServer.shopRoutes() {
    // Places an order and gives what the app hands to WeChat Pay; the payment itself is WeChat's.
    route("POST", "/medreminder/pay/wxpay") { call ->
        val user = store.user(call)
        val (amount, price) = SMS_PACKS[call.param("sku").toIntOrNull()] ?: throw Fail("商品不存在")
        val order = Order("SMS" + store.nextId(), user.userid, listOf(mapOf("name" to "${amount}条短信", "sku" to call.param("sku").toInt())), price)
        store.orders += order
        ok(*prepay(order).toList().toTypedArray())
    }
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

internal fun prepay(order: Order) = mapOf(
    "orderId" to order.orderId, "partnerId" to "stand-in", "prepayId" to "prepay-${order.orderId}",
    "nonceStr" to order.createTime.toString(), "timestamp" to (order.createTime / 1000).toString(), "sign" to "unsigned"
)
