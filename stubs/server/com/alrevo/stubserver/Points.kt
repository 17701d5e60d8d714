// Stand-in server (see StubServer.kt): the bonus-points ledger and exchanging points for SMS.
package com.alrevo.stubserver

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** A points task: the ids the app posts for it, the points each time, and the most it gives a day (daily) or ever. */
private class Task(val ids: List<Int>, val name: String, val point: Int, val total: Int)

/** In the order of the points page's rows. */
private val DAILY_TASKS = listOf(
    Task(listOf(1), "每日签到", 5, 5), Task(listOf(2), "按时服药", 5, 15), Task(listOf(3), "记录健康数据", 5, 5),
    Task(listOf(4), "阅读健康文章", 2, 10), Task(listOf(5), "健康问答", 5, 5), Task(listOf(6), "意见反馈", 10, 10),
    Task(listOf(7), "推荐好友", 20, 20)
)
private val ONCE_TASKS = listOf(
    Task(listOf(101), "上传头像", 20, 20), Task(listOf(102), "查看系统通知", 10, 10), Task(listOf(103), "添加服药提醒", 20, 20),
    Task((104..108).toList(), "完善个人资料", 10, 50)
)

/** SMS packs for points, by spec: the number of messages and their price in points. */
private val SMS_FOR_POINTS = mapOf(1 to (10 to 600), 2 to (50 to 2000), 3 to (100 to 3500))

class PointEntry(val task: Int?, val point: Int, val cause: String, val time: LocalDateTime = LocalDateTime.now())

/** What the user got so far for the task: today for a daily one, ever for a one-off one. */
private fun User.got(task: Task) = points.filter { it.task in task.ids && (task in ONCE_TASKS || it.time.toLocalDate() == LocalDate.now()) }.sumOf { it.point }

/** Adds the task's points while its limit allows. */
internal fun User.earn(taskId: Int) {
    val task = (DAILY_TASKS + ONCE_TASKS).find { taskId in it.ids } ?: throw Fail("没有这个任务")
    if (got(task) + task.point <= task.total) points += PointEntry(taskId, task.point, task.name)
}

internal fun StubServer.pointRoutes() {
    route("POST", "/medreminder/point/add") { call ->
        store.user(call).earn(call.param("task").toInt())
        ok()
    }
    route("GET", "/medreminder/point/balance") { call ->
        ok("balance" to store.user(call).points.sumOf { it.point })
    }
    route("GET", "/medreminder/point/summary") { call ->
        val user = store.user(call)
        fun summary(tasks: List<Task>) = tasks.map { mapOf("name" to it.name, "point" to it.point, "got" to user.got(it), "total" to it.total) }
        ok("daily" to summary(DAILY_TASKS), "once" to summary(ONCE_TASKS))
    }
    route("GET", "/medreminder/point/details") { call ->
        val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        ok("details" to store.user(call).points.reversed().map { mapOf("point" to it.point, "cause" to it.cause, "time" to it.time.format(format)) })
    }
    route("POST", "/medreminder/point/exchange-sms") { call ->
        val user = store.user(call)
        val (sms, price) = SMS_FOR_POINTS[call.param("spec").toIntOrNull()] ?: throw Fail("没有这种兑换")
        if (user.points.sumOf { it.point } < price) throw Fail("积分不足")
        user.points += PointEntry(null, -price, "兑换${sms}条短信")
        user.sms += sms
        ok()
    }
}
