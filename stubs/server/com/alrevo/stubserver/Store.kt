package com.alrevo.stubserver

import com.google.gson.JsonArray
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.random.Random

/** Everything the stand-in server keeps, in memory. */
class Store {
    val users = mutableListOf<User>()
    /** (phone, type) → the last code sent by SMS. */
    val authCodes = mutableMapOf<Pair<String, String>, String>()
    private var lastId = 0

    fun nextId() = ++lastId

    fun user(call: Call): User = call.param("userid").let { id -> users.find { it.userid == id } } ?: throw Fail("用户不存在")

    fun register(phone: String, password: String, nickname: String): User {
        if (users.any { it.phone == phone }) throw Fail("该手机号已注册")
        return User("1" + (100000 + nextId()), phone, password, nickname).also { users += it }
    }

    /** The code would go out by SMS; here it stays in the store. */
    fun sendAuthCode(phone: String, type: String) {
        authCodes[phone to type] = "%06d".format(Random.nextInt(1000000))
    }

    fun checkAuthCode(phone: String, code: String) {
        if (code.isEmpty() || authCodes.entries.none { it.key.first == phone && it.value == code }) throw Fail("验证码错误")
    }
}

class User(val userid: String, var phone: String?, var password: String, var nickname: String) {
    var portrait: String? = null
    var sms = 0
    val boxes = mutableListOf<String>()
    val reminders = mutableListOf<Reminder>()
    var remindersVersion = 0
    val records = mutableListOf<Record>()
    var address: Map<String, Any?>? = null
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
