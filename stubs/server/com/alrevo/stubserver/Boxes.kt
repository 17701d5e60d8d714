// Stand-in server (see StubServer.kt): binding the pill box, its messages, the doses it saw taken and the weather.
package com.alrevo.stubserver

import com.google.gson.JsonParser
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.abs

/** A message to the box; the box marks it read once it shows it. */
class BoxMessage(val messageId: Int, val content: String, val createTime: String) {
    var isRead = false
    fun toJson() = mapOf("messageId" to messageId, "content" to content, "source" to 1, "isRead" to isRead, "createTime" to createTime)
}

internal fun StubServer.boxRoutes() {
    fun boxOf(call: Call): Box {
        val user = store.user(call)
        return store.boxes.find { it.boxId == call.param("boxid") && it.boxId in user.boxes } ?: throw Fail("药盒未绑定")
    }

    // The weather comes from outside; the server has it only once it is told (Store.weather).
    route("GET", "/common/weather/today") {
        ok(*(store.weather ?: throw Fail("暂无天气信息")).toList().toTypedArray())
    }
    route("GET", "/medreminder/user/box") { call ->
        val box = store.user(call).boxes.firstOrNull()?.let { id -> store.boxes.find { it.boxId == id } }
        ok("boxId" to box?.boxId, "model" to box?.model, "isOnline" to box?.isOnline, "bindTime" to box?.bindTime)
    }
    // By the secret in the box's QR code, or by the device number the box tells over Bluetooth.
    route("POST", "/medreminder/user/bindbox") { call ->
        val user = store.user(call)
        val box = if (call.param("boxsecret").isNotEmpty()) store.box(secret = call.param("boxsecret"))
            else store.box(id = call.param("boxid").ifEmpty { throw Fail("缺少药盒") })
        user.boxes.clear()
        user.boxes += box.boxId
        box.bindTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        ok()
    }
    route("POST", "/medreminder/user/unbindbox") { call ->
        store.user(call).boxes.remove(boxOf(call).boxId)
        ok()
    }
    route("GET", "/medreminder/boxmessage") { call ->
        val messages = boxOf(call).messages.map { it.toJson() }
        ok("data" to messages, "messages" to messages)
    }
    route("POST", "/medreminder/boxmessage") { call ->
        val box = boxOf(call)
        box.messages += BoxMessage(store.nextId(), call.param("message"), LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")))
        ok()
    }
    // Doses the box saw taken, in seconds: each is the record of the closest reminder due that day
    // and not yet taken, else an extra dose.
    route("POST", "/medreminder/box/addrecords") { call ->
        val user = store.user(call)
        boxOf(call)
        for (seconds in JsonParser.parseString(call.param("records")).asJsonArray.map { it.asLong }) {
            val at = LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds), ZoneId.systemDefault())
            val minute = at.hour * 60 + at.minute
            val reminder = user.reminders
                .filter { r -> r.next(at.toLocalDate()) == 0 && user.records.none { it.reminder == r.ordinal && it.at.toLocalDate() == at.toLocalDate() } }
                .minByOrNull { abs(it.hour * 60 + it.minute - minute) }
            user.records += if (reminder == null) Record(store.nextId(), null, at, null, JsonParser.parseString("[]").asJsonArray)
                else Record(store.nextId(), reminder.ordinal, at, minute - (reminder.hour * 60 + reminder.minute), reminder.therapy)
        }
        ok()
    }
}
