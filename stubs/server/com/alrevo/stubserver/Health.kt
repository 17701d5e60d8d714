// Stand-in server (see StubServer.kt): the month's records, dose statistics, each day's health values and the diary.
package com.alrevo.stubserver

import com.google.gson.JsonElement
import kotlin.math.roundToInt

internal fun StubServer.healthRoutes() {
    // Every month's records: "yyyy-MM", then the day of the month without a leading zero.
    route("GET", "/medreminder/record/monthly") { call ->
        val user = store.user(call)
        ok("data" to user.records.sortedBy { it.at }.groupBy { "%d-%02d".format(it.at.year, it.at.monthValue) }
            .mapValues { (_, month) -> month.groupBy { it.at.dayOfMonth.toString() }.mapValues { (_, day) -> day.map { it.toJson() } } })
    }
    route("GET", "/medreminder/health/stats/record") { call ->
        val user = store.user(call)
        val year = call.param("year").toInt()
        val month = call.param("month").toInt()
        ok(
            "year" to stats(user, store.users) { it.at.year == year },
            "month" to stats(user, store.users) { it.at.year == year && it.at.monthValue == month }
        )
    }
    route("GET", "/medreminder/health/day") { call ->
        val user = store.user(call)
        val day = user.health[call.param("date")] ?: DayHealth()
        ok(*day.fields.toList().toTypedArray(), "diary" to day.diary)
    }
    // Only the fields sent change; the others stay as they were.
    route("POST", "/medreminder/health/day") { call ->
        val user = store.users.find { it.userid == call.param("userId") } ?: throw Fail("用户不存在")
        val day = user.health.getOrPut(call.param("date")) { DayHealth() }
        for (field in listOf("sp", "dp", "heartRate", "weight", "temperature", "mood", "symptom")) {
            call.json!!.get(field)?.takeIf { !it.isJsonNull }?.let { day.fields[field] = it.value() }
        }
        ok()
    }
    route("POST", "/medreminder/health/diary") { call ->
        val user = store.user(call)
        if (call.param("content").isBlank()) throw Fail("请输入日记文字")
        val pictures = listOf("photourl1", "photourl2", "photourl3").map { call.param(it) }.filter { it.isNotEmpty() }
        user.health.getOrPut(call.param("date")) { DayHealth() }.diary = mapOf("content" to call.param("content"), "pictures" to pictures)
        ok()
    }
    route("POST", "/medreminder/health/upload-diary-photo") { call ->
        store.user(call)
        ok("url" to store.saveFile(call.files.getValue("photo"), port))
    }
}

class DayHealth {
    val fields = mutableMapOf<String, Any?>()
    var diary: Map<String, Any>? = null
}

internal fun JsonElement.value(): Any = asJsonPrimitive.let { if (it.isNumber) it.asNumber else it.asString }

/** Shares of on-time, early or late, missed and extra doses, and the share of users with fewer on time. */
private fun stats(user: User, users: List<User>, inPeriod: (Record) -> Boolean): Map<String, Int> {
    fun counts(records: List<Record>) = mapOf(
        "ontime" to records.count { it.therapy.size() > 0 && it.offset == 0 },
        "normal" to records.count { it.therapy.size() > 0 && it.offset != null && it.offset != 0 },
        "missing" to records.count { it.therapy.size() > 0 && it.offset == null },
        "extra" to records.count { it.therapy.size() == 0 }
    )
    fun share(part: Int, whole: Int) = if (whole == 0) 0 else (100.0 * part / whole).roundToInt()
    fun onTimeShare(u: User) = u.records.filter(inPeriod).let { share(counts(it).getValue("ontime"), it.size) }
    val own = user.records.filter(inPeriod)
    val others = users.filter { it !== user }
    return counts(own).mapValues { share(it.value, own.size) } +
        ("surpass" to share(others.count { onTimeShare(it) < onTimeShare(user) }, others.size))
}
