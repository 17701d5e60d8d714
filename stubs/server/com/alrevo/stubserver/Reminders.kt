package com.alrevo.stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate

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
        user.reminders += Reminder(
            store.nextId(), request.get("hour").asInt, request.get("minute").asInt, request.getAsJsonArray("therapy"),
            request.getAsJsonArray("ways"), request.get("interval").asInt, request.get("phone")?.asString, LocalDate.now()
        )
        user.remindersVersion++
        ok()
    }
}

private fun reminderRequest(call: Call): JsonObject {
    val request = JsonParser.parseString(call.param("reminder")).asJsonObject
    if (request.getAsJsonArray("therapy").size() == 0) throw Fail("提醒至少要有一种药品")
    return request
}
