// Stand-in server (see StubServer.kt): the shop's products, cart, orders, coupons, address and WeChat Pay's prepay.
package com.alrevo.stubserver

import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.Base64
import kotlin.math.roundToLong

/** The SMS packs PaySmsActivity sells, by sku: the number of messages and the price. */
private val SMS_PACKS = mapOf(1 to (10 to 5.0), 2 to (50 to 20.0), 3 to (100 to 35.0))

/** The shop's products, by sku: name, price, whether in stock, specs with their stock, Taobao item. */
private val PRODUCTS = listOf(
    Product(101, "智能药盒", 199.0, true, listOf("白色" to true, "蓝色" to false), "600000000001"),
    Product(102, "电子血压计", 159.0, true, null, null),
    Product(103, "七日分装药盒", 29.9, false, null, null)
)

private class Product(val sku: Int, val name: String, val price: Double, val isAvailable: Boolean, val specs: List<Pair<String, Boolean>>?, val taobaoId: String?)

/** Every product's picture: a plain placeholder, one solid square. */
private val PICTURE = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mNQWzaLJMQwqmFUw/DVAADfHWYQpVWKdQAAAABJRU5ErkJggg==")

private fun money(value: Double) = (value * 100).roundToLong() / 100.0

internal fun StubServer.shopRoutes() {
    fun product(sku: Int) = PRODUCTS.find { it.sku == sku } ?: throw Fail("商品不存在")
    fun picture(sku: Int) = "http://127.0.0.1:$port/files/product-$sku.png".also { store.files.getOrPut(it) { PICTURE } }
    fun Product.toJson() = mapOf(
        "sku" to sku, "productName" to name, "price" to price, "picture" to picture(sku), "isAvailable" to isAvailable,
        "shipping" to mapOf("area" to "广东深圳", "sendOutTime" to "48小时内发货"), "taobaoId" to taobaoId,
        "specs" to specs?.map { (name, available) -> mapOf("name" to name, "isAvailable" to available) }
    )
    fun CartLine.toJson() = product(sku).let { mapOf("sku" to sku, "amount" to amount, "name" to it.name, "unitPrice" to it.price, "picture" to picture(sku), "specs" to specs) }
    fun JsonObject.line() = CartLine(get("sku").asInt, get("amount").asInt, get("specs")?.takeIf { !it.isJsonNull }?.asJsonArray?.map { it.asString })
    fun JsonObject.lines() = getAsJsonArray("orderProducts").map { it.asJsonObject.line() }
    /** The coupon, when it may be used on an order of these lines and this much. */
    fun User.coupon(id: String, lines: List<CartLine>, price: Double) = coupons.find {
        it.id == id && !it.used && !it.expire.isBefore(LocalDate.now()) && price >= it.minPrice && (it.sku == null || lines.any { l -> l.sku == it.sku })
    }
    /** Unit price times amount for each line, less the coupon's discount. */
    fun price(user: User, json: JsonObject): Triple<Double, Double, Coupon?> {
        val lines = json.lines()
        val original = money(lines.sumOf { product(it.sku).price * it.amount })
        val coupon = json.get("couponId")?.takeIf { !it.isJsonNull }?.let { user.coupon(it.asString, lines, original) ?: throw Fail("优惠券不可用") }
        return Triple(original, money(maxOf(0.0, original - (coupon?.discount ?: 0.0))), coupon)
    }
    fun jsonUser(call: Call) = store.users.find { it.userid == call.param("userId") } ?: throw Fail("用户不存在")
    fun Order.toJson() = mapOf(
        "orderId" to orderId, "totalPrice" to totalPrice, "totalOriginalPrice" to originalPrice, "totalDiscount" to money(originalPrice - totalPrice),
        "products" to products, "payState" to payState, "createTime" to createTime, "expressNumber" to expressNumber,
        "name" to address?.get("name"), "phone" to address?.get("phone"), "address" to address?.let { (it["area"] as List<*>).joinToString("") + it["address"] }
    )

    // Places an order and gives what the app hands to WeChat Pay; the payment itself is WeChat's.
    route("POST", "/medreminder/pay/wxpay") { call ->
        val user = store.user(call)
        val (amount, price) = SMS_PACKS[call.param("sku").toIntOrNull()] ?: throw Fail("商品不存在")
        val order = Order("SMS" + store.nextId(), user.userid, listOf(mapOf(
            "name" to "${amount}条短信", "sku" to call.param("sku").toInt(), "unitPrice" to price, "amount" to 1, "price" to price, "originalPrice" to price
        )), price, sms = amount)
        store.orders += order
        // WeChat Pay is never contacted here, so the SMS order stays unpaid (payState -1). Its
        // messages are added to the user's count only when Store.paid is called for it.
        ok(*prepay(order).toList().toTypedArray())
    }
    route("GET", "/medreminder/pay/products") { call ->
        store.user(call)
        ok("products" to PRODUCTS.map { it.toJson() })
    }
    route("GET", "/medreminder/pay/product-detail") { call ->
        val product = product(call.param("sku").toInt())
        ok("product" to product.toJson(), "slides" to listOf(picture(product.sku)), "introduction" to listOf(picture(product.sku)))
    }
    route("GET", "/medreminder/pay/shoppingcart") { call ->
        val cart = store.user(call).cart
        ok("products" to cart.map { it.toJson() }, "totalPrice" to money(cart.sumOf { product(it.sku).price * it.amount }))
    }
    // Adds to the product's line.
    route("POST", "/medreminder/pay/shoppingcart/add") { call ->
        val user = jsonUser(call)
        val added = call.json!!.getAsJsonObject("product").line()
        if (!product(added.sku).isAvailable) throw Fail("商品缺货")
        val line = user.cart.find { it.sku == added.sku }
        if (line == null) user.cart += added else {
            line.amount += added.amount
            line.specs = (line.specs.orEmpty() + added.specs.orEmpty()).ifEmpty { null }
        }
        ok("products" to user.cart.map { it.toJson() })
    }
    // Replaces the product's line with the new amount and specs.
    route("POST", "/medreminder/pay/shoppingcart/update") { call ->
        val user = jsonUser(call)
        val changed = call.json!!.getAsJsonObject("product").line()
        val line = user.cart.find { it.sku == changed.sku } ?: throw Fail("购物车中没有该商品")
        line.amount = changed.amount
        line.specs = changed.specs
        ok("products" to user.cart.map { it.toJson() })
    }
    route("POST", "/medreminder/pay/enquiry") { call ->
        ok("totalPrice" to price(jsonUser(call), call.json!!).second)
    }
    // An unpaid order to the user's address; the coupon is used and, from the cart, the lines bought leave it.
    route("POST", "/medreminder/pay/placeorder") { call ->
        val user = jsonUser(call)
        val json = call.json!!
        val (original, total, coupon) = price(user, json)
        val address = user.address ?: throw Fail("请添加收货地址")
        val products = json.lines().map { line ->
            val product = product(line.sku)
            mapOf("name" to product.name, "sku" to line.sku, "picture" to picture(line.sku), "unitPrice" to product.price, "amount" to line.amount,
                "specs" to line.specs, "price" to money(product.price * line.amount), "originalPrice" to money(product.price * line.amount))
        }
        val order = Order("SO" + store.nextId(), user.userid, products, total, original, address)
        store.orders += order
        coupon?.used = true
        if (call.param("source") == "cart") user.cart.removeAll { line -> products.any { it["sku"] == line.sku } }
        ok("wxpay" to prepay(order))
    }
    route("POST", "/medreminder/pay/continue-order") { call ->
        val user = jsonUser(call)
        val order = store.orders.find { it.orderId == call.param("orderId") && it.userid == user.userid } ?: throw Fail("订单不存在")
        if (order.payState != -1) throw Fail("订单无需支付")
        ok("wxpay" to prepay(order))
    }
    route("GET", "/medreminder/pay/state") { call ->
        val user = store.user(call)
        ok("state" to (store.orders.find { it.orderId == call.param("orderid") && it.userid == user.userid } ?: throw Fail("订单不存在")).payState)
    }
    route("GET", "/medreminder/pay/orders") { call ->
        val user = store.user(call)
        ok("orders" to store.orders.filter { it.userid == user.userid }.reversed().map { it.toJson() })
    }
    fun Coupon.toJson() = mapOf(
        "id" to id, "discount" to discount, "minPrice" to minPrice, "expireTime" to "$expire 23:59:59", "product" to sku?.let { product(it).name }
    )
    fun User.openCoupons() = coupons.filter { !it.used && !it.expire.isBefore(LocalDate.now()) }
    // Without a sku (an order of several products), only coupons for any product.
    route("GET", "/medreminder/pay/coupons/valid") { call ->
        val sku = call.param("sku").toIntOrNull()
        ok("coupons" to store.user(call).openCoupons().filter { it.sku == null || it.sku == sku }.map { it.toJson() })
    }
    route("GET", "/medreminder/pay/coupons/unused") { call ->
        ok("coupons" to store.user(call).openCoupons().map { it.toJson() })
    }
    route("GET", "/medreminder/user/address") { call ->
        ok(*(store.user(call).address ?: emptyMap()).toList().toTypedArray())
    }
    route("POST", "/medreminder/user/address") { call ->
        val user = jsonUser(call)
        val json = call.json!!
        user.address = mapOf(
            "name" to call.param("name"), "phone" to call.param("phone"),
            "area" to json.getAsJsonArray("area").map { it.asString }, "address" to call.param("address")
        )
        ok()
    }
}

/**
 * These are the fields of a WeChat Pay app payment request, but none of them comes from WeChat
 * Pay. The partner id and the sign are fixed strings, and the prepay id is built from the order
 * id. The nonce and the timestamp both come from the order's creation time. WeChat Pay instead
 * issues the prepay id from its own order call and checks a signature computed over these fields.
 */
internal fun prepay(order: Order) = mapOf(
    "orderId" to order.orderId, "partnerId" to "stand-in", "prepayId" to "prepay-${order.orderId}",
    "nonceStr" to order.createTime.toString(), "timestamp" to (order.createTime / 1000).toString(), "sign" to "unsigned"
)
