// Stand-in server (see StubServer.kt): the data it keeps in memory.
package com.alrevo.stubserver

import com.google.gson.JsonArray
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlin.random.Random

/** Everything the stand-in server keeps, in memory. */
class Store {
    val users = mutableListOf<User>()
    /** The boxes that were made: the device number the box tells over Bluetooth, the secret in its QR code, its model. */
    val boxes = mutableListOf(Box("BOX0001", "box-secret-1"), Box("BOX0002", "box-secret-2"), Box("BOX0003", "box-secret-3", "box002"))
    val orders = mutableListOf<Order>()
    /** (phone, type) → the last code sent by SMS. */
    val authCodes = mutableMapOf<Pair<String, String>, String>()
    /** Uploaded files by the URL the server gave them. */
    val files = mutableMapOf<String, ByteArray>()
    /** System notifications, sent to every user. */
    val notices = mutableListOf(Notice("1", "欢迎使用服药精灵", "设置服药提醒，按时服药。", null, LocalDateTime.now()))
    val feedback = mutableListOf<Map<String, String>>()
    /** Today's weather for the boxes (weather, weatherCode, high, low), as a weather service last told it. */
    var weather: Map<String, Any>? = null
    private var lastId = 0

    fun nextId() = ++lastId

    fun saveFile(bytes: ByteArray, port: Int) = "http://127.0.0.1:$port/files/${nextId()}.jpg".also { files[it] = bytes }

    fun user(call: Call): User = call.param("userid").let { id -> users.find { it.userid == id } } ?: throw Fail("用户不存在")

    /** A user id starts with the way the user signs in: 1 phone or box, 2 WeChat, 3 QQ. */
    fun newUser(kind: String, nickname: String, phone: String? = null, password: String = "") =
        User(kind + (100000 + nextId()), phone, password, nickname).also { users += it }

    fun register(phone: String, password: String, nickname: String): User {
        if (users.any { it.phone == phone }) throw Fail("该手机号已注册")
        return newUser("1", nickname, phone, password)
    }

    fun socialUser(kind: String, identity: String, nickname: String) =
        users.find { it.identity == identity } ?: newUser(kind, nickname).also { it.identity = identity }

    /** The box with this secret or device number; one that was never made is refused. */
    fun box(secret: String? = null, id: String? = null): Box =
        boxes.find { it.secret == secret || it.boxId == id } ?: throw Fail("药盒不存在")

    /** WeChat Pay's notice that an order is paid, which only a test sends here: an SMS order adds its messages to the user's count. */
    fun paid(order: Order) {
        order.payState = 0
        users.single { it.userid == order.userid }.sms += order.sms
    }

    /** The code would go out by SMS; here it stays in the store. A registered phone gets no code to register (type 0) with. */
    fun sendAuthCode(phone: String, type: String) {
        if (type == "0" && users.any { it.phone == phone }) throw Fail("该手机号已注册")
        val code = "%06d".format(Random.nextInt(1000000))
        authCodes[phone to type] = code
        println("SMS to $phone: 验证码 $code")
    }

    fun checkAuthCode(phone: String, code: String) {
        if (code.isEmpty() || authCodes.entries.none { it.key.first == phone && it.value == code }) throw Fail("验证码错误")
    }
}

class User(val userid: String, var phone: String?, var password: String, var nickname: String) {
    /** The WeChat or QQ account the user signs in with. */
    var identity: String? = null
    var portrait: String? = null
    var sms = 0
    val boxes = mutableListOf<String>()
    val reminders = mutableListOf<Reminder>()
    var remindersVersion = 0
    val records = mutableListOf<Record>()
    var address: Map<String, Any?>? = null
    /** Each day's health values and diary, by "yyyy-MM-dd". */
    val health = mutableMapOf<String, DayHealth>()
    /** The basic profile: isPatient, name, gender, height, birthday. */
    val profile = mutableMapOf<String, Any?>()
    val readNotices = mutableSetOf<String>()
    var doctor: Doctor? = null
    /** The points ledger. */
    val points = mutableListOf<PointEntry>()
    /** Push registrations by push type: the token and the phone's details. */
    val pushTokens = mutableMapOf<String, Map<String, String>>()
    val cart = mutableListOf<CartLine>()
    val coupons = mutableListOf<Coupon>()
}

class Box(val boxId: String, val secret: String, var model: String = "box001") {
    var remindersVersion: Int? = null
    /** Whether the box is on the server's Wi-Fi link now; the box is a device, so only a test says so. */
    var isOnline = false
    var bindTime: String? = null
    val messages = mutableListOf<BoxMessage>()
}

class Reminder(
    val ordinal: Int, var hour: Int, var minute: Int, var therapy: JsonArray, var ways: JsonArray,
    var interval: Int, var phone: String?, var start: LocalDate
) {
    /** Days until the reminder is next due: it is due on its first day and every interval days after. */
    fun next(today: LocalDate): Int {
        val days = ChronoUnit.DAYS.between(start, today).toInt()
        return if (days < 0) -days else (interval - days % interval) % interval
    }
}

class Record(val ordinal: Int, val reminder: Int?, val at: LocalDateTime, val offset: Int?, val therapy: JsonArray) {
    fun toJson() = mapOf("ordinal" to ordinal, "time" to "%02d:%02d".format(at.hour, at.minute), "offset" to offset, "therapy" to therapy)
}

/** An order; WeChat Pay is outside, so it stays unpaid (-1) unless paid through it. */
class Order(
    val orderId: String, val userid: String, val products: List<Map<String, Any?>>, val totalPrice: Double,
    val originalPrice: Double = totalPrice, val address: Map<String, Any?>? = null,
    /** The SMS messages the order buys. */
    val sms: Int = 0
) {
    var payState = -1
    var expressNumber: String? = null
    val createTime = System.currentTimeMillis()
}

/** A cart line: one product, how many, and the spec of each unit when the product has specs. */
class CartLine(val sku: Int, var amount: Int, var specs: List<String>?)

/** A coupon of the user's; a sku limits it to that product. */
class Coupon(val id: String, val discount: Double, val minPrice: Double, val expire: LocalDate, val sku: Int? = null) {
    var used = false
}

class Notice(val id: String, val title: String, val content: String, val url: String?, val createTime: LocalDateTime) {
    fun toJson(isRead: Boolean) = mapOf(
        "id" to id, "title" to title, "content" to content, "url" to url, "isRead" to isRead,
        "createTime" to createTime.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm"))
    )
}
