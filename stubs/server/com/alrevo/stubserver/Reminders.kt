// Stand-in server (see StubServer.kt): reminders, today's status and the records of doses.
package com.alrevo.stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.LocalDateTime

internal fun StubServer.reminderRoutes() {
    route("GET", "/medreminder/user/today") { call ->
        val user = store.user(call)
        val today = LocalDate.now()
        val todays = user.records.filter { it.at.toLocalDate() == today }
        ok(
            "reminders" to user.reminders.sortedBy { it.hour * 60 + it.minute }.map { reminder ->
                mapOf(
                    "ordinal" to reminder.ordinal, "time" to "${reminder.hour}:%02d".format(reminder.minute),
                    "therapy" to reminder.therapy, "ways" to reminder.ways, "interval" to reminder.interval,
                    "next" to reminder.next(today), "phone" to reminder.phone,
                    "record" to todays.find { it.reminder == reminder.ordinal }?.toJson()
                )
            },
            "otherRecords" to todays.filter { it.reminder == null }.map { it.toJson() },
            "remindersVersion" to user.remindersVersion
        )
    }
    route("POST", "/medreminder/reminder/add") { call ->
        val user = store.user(call)
        val request = reminderRequest(call)
        user.reminders += Reminder(store.nextId(), 0, 0, request.getAsJsonArray("therapy"), request.getAsJsonArray("ways"), 1, null, LocalDate.now())
            .also { it.update(request) }
        user.remindersVersion++
        ok()
    }
    route("POST", "/medreminder/reminder/update") { call ->
        val user = store.user(call)
        reminderOf(user, call.param("ordinal")).update(reminderRequest(call))
        user.remindersVersion++
        ok()
    }
    route("POST", "/medreminder/reminder/remove") { call ->
        val user = store.user(call)
        user.reminders.remove(reminderOf(user, call.param("ordinal")))
        user.remindersVersion++
        ok()
    }
    // The box fetches its reminders from here; the server remembers which version it was told of.
    route("POST", "/medreminder/reminder/synctobox") { call ->
        val user = store.user(call)
        val box = store.boxes.find { it.boxId == call.param("boxid") && it.boxId in user.boxes } ?: throw Fail("药盒未绑定")
        box.remindersVersion = user.remindersVersion
        ok()
    }
    route("POST", "/medreminder/record/add") { call ->
        val user = store.user(call)
        val reminder = reminderOf(user, call.param("reminderid"))
        val now = LocalDateTime.now()
        if (user.records.any { it.reminder == reminder.ordinal && it.at.toLocalDate() == now.toLocalDate() }) throw Fail("今日已服药")
        user.records += Record(store.nextId(), reminder.ordinal, now, now.hour * 60 + now.minute - (reminder.hour * 60 + reminder.minute), reminder.therapy)
        ok()
    }
    route("POST", "/medreminder/record/delete") { call ->
        val user = store.user(call)
        val record = user.records.find { it.ordinal.toString() == call.param("ordinal") } ?: throw Fail("记录不存在")
        if (record.offset == null && record.therapy.size() > 0) throw Fail("抱歉，漏服记录不可删除。")
        user.records.remove(record)
        ok()
    }
}

private fun reminderOf(user: User, ordinal: String) = user.reminders.find { it.ordinal.toString() == ordinal } ?: throw Fail("提醒不存在")

private fun reminderRequest(call: Call): JsonObject {
    val request = JsonParser.parseString(call.param("reminder")).asJsonObject
    if (request.getAsJsonArray("therapy").size() == 0) throw Fail("提醒至少要有一种药品")
    return request
}

private fun Reminder.update(request: JsonObject) {
    hour = request.get("hour").asInt
    minute = request.get("minute").asInt
    therapy = request.getAsJsonArray("therapy")
    ways = request.getAsJsonArray("ways")
    interval = request.get("interval").asInt
    phone = request.get("phone")?.asString
}
