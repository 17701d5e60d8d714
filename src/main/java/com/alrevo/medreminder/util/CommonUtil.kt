/*
 * Shared helpers for dialogs, toasts, snackbars, runtime permissions, date formatting, input
 * checks and opening other apps or web pages. The functions keep no state and are independent,
 * except that dateToStr chains dateToYearMonthDay into yearMonthDayToStr. Every dialog, toast and
 * snackbar helper is shown as soon as it is built on the given context or view.
 */
package com.alrevo.medreminder.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Html
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun alertMissingBoxDialog(context: Context) {
    // A null listener means the button only dismisses the dialog.
    AlertDialog.Builder(context)
        .setMessage("请先绑定药盒")
        .setPositiveButton("确定", null)
        .show()
}

fun alertMessageDialog(
    context: Context,
    message: CharSequence,
    callback: () -> Unit = {}
) {
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton("确定") { _, _ ->
            callback()
        }
        .show()
}

fun alertConfirmDialog(
    context: Context,
    message: String,
    confirmCallback: () -> Unit,
    cancelCallback: () -> Unit = {},
    confirmText: String = "确定"
) {
    // Cancelling is turned off, so the dialog closes only through one of its two buttons, and
    // exactly one callback runs each time it is shown.
    AlertDialog.Builder(context)
        .setCancelable(false)
        .setMessage(message)
        .setPositiveButton(confirmText) { _, _ ->
            confirmCallback()
        }
        .setNegativeButton("取消") { _, _ ->
            cancelCallback()
        }
        .show()
}

fun alertMessageSnackbar(
    view: CoordinatorLayout,
    message: String
) {
    // The message is placed into the HTML without escaping, so any markup inside it is rendered
    // too; the wrapper makes the text white.
    Snackbar.make(
        view,
        Html.fromHtml("<font color=\"#FFFFFF\">$message</font>"),
        Snackbar.LENGTH_LONG
    ).show()
}

fun toastMessage(context: Context, message: CharSequence) {
    Toast.makeText(
        context,
        message,
        Toast.LENGTH_SHORT
    ).show()
}


fun checkPermission(activity: Activity, permission: String): Boolean {
    // Any result other than the granted constant, including denied, gives false.
    return ContextCompat.checkSelfPermission(
        activity,
        permission
    ) == PackageManager.PERMISSION_GRANTED
}

fun requestPermission(
    activity: Activity,
    permission: String,
    requestCode: Int = 1
) {
    // The outcome arrives later in the activity's permission result callback, tagged with
    // requestCode, which defaults to 1.
    ActivityCompat.requestPermissions(
        activity,
        arrayOf(permission),
        requestCode
    )
}


/**
 * Splits "date time" on spaces, parses the date part as midnight in the default time zone, and
 * swaps it for a relative word by elapsed days; the time part is returned unchanged. Input without
 * a space throws when destructured, and a date part that does not match the pattern throws from
 * parse.
 */
fun extractDateAndTime(datetime: String): List<String> {
    // 定义日期格式化器
    val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())

    // 从转换后的字符串中解析出日期和时间字符串
    var (dateStr, timeStr) = datetime.split(" ")

    // 解析日期字符串为 Date 对象
    val date = dateFormat.parse(dateStr)

    // 获取当前日期
    val currentDate = Date()

    // 计算天数差异
    val diffInMilliSeconds = currentDate.time - date.time
    // Fractional days are counted from that midnight: at 10:00 the same day the value is about
    // 0.42, which takes the first branch, and a date two days back gives about 2.42, which takes
    // the third.
    val diffDays = diffInMilliSeconds.toDouble() / (1000 * 60 * 60 * 24)

    // 根据天数差异修改日期字符串
    dateStr = when {
        // A future date gives a negative difference and also lands here.
        diffDays < 1 -> "今天"
        diffDays < 2 -> "昨天"
        diffDays < 3 -> "前天"
        else -> dateStr
    }
    // 返回包含日期和时间的列表
    return listOf(dateStr, timeStr)
}

/**
 * Pads month and day to two digits but leaves the year as it is: (7, 3, 12) gives "7-03-12".
 */
fun yearMonthDayToStr(year: Int, month: Int, day: Int): String {
    var monthStr = month.toString()
    var dayStr = day.toString()
    if (month < 10) monthStr = "0$month"
    if (day < 10) dayStr = "0$day"
    return "$year-$monthStr-$dayStr"
}

/**
 * Fields are read through a Calendar in the default time zone, so the same Date can give different
 * days on different devices.
 */
fun dateToYearMonthDay(date: Date): Triple<Int, Int, Int> {
    val calendar = Calendar.getInstance().apply {
        time = date
    }

    val year = calendar.get(Calendar.YEAR)
    // 月份从0开始，因此需要加1
    val month = calendar.get(Calendar.MONTH) + 1
    val day = calendar.get(Calendar.DAY_OF_MONTH)

    return Triple(year, month, day)
}

fun dateToStr(date: Date): String {
    val (year, month, day) = dateToYearMonthDay(date)
    return yearMonthDayToStr(year, month, day)
}

/**
 * toInt truncates toward zero and clamps values outside the Int range, so a whole number such as
 * 1e10 fails the comparison and keeps its raw form "1.0E10".
 */
fun Double.toNumberStr(): String {
    // 检查是否有小数部分
    val intPart = this.toInt()
    // 2.5 prints as "2.5", -2.5 as "-2.5" and 3.0 as "3".
    return if (this != intPart.toDouble()) {
        // 包含小数部分，保留原始字符串
        "$this"
    } else {
        // 不包含小数部分，输出整数部分
        "$intPart"
    }
}


/**
 * toLongOrNull would accept a leading sign, but the first character must be '1', so a match means
 * eleven digits that start with 1.
 */
fun isPhoneNumber(phone: String): Boolean {
    val isNumber = phone.toLongOrNull() != null
    return phone.length == 11 && phone[0] == '1' && isNumber
}

/**
 * Runs the getprop shell command and returns the first line it prints; null results from no output
 * or from any exception, which is printed.
 */
fun getSystemProperty(propName: String): String? {
    return try {
        val process = Runtime.getRuntime().exec("getprop $propName")
        val reader = process.inputStream.bufferedReader()
        reader.useLines { lines -> lines.firstOrNull() }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * Only NameNotFoundException is caught; any other failure from the lookup reaches the caller.
 */
fun isTaobaoInstalled(context: Context): Boolean {
    return try {
        context.packageManager.getPackageInfo("com.taobao.taobao", 0)
        true // 捕获不到 NameNotFoundException 异常则表示淘宝已安装
    } catch (e: PackageManager.NameNotFoundException) {
        false // 捕获到 NameNotFoundException 异常则表示淘宝未安装
    }
}

/**
 * Opens an item page through a custom URI scheme; if nothing handles it, startActivity throws and
 * the exception is only printed, so the call quietly does nothing.
 */
fun openTaobaoShop(activity: Activity, itemId: String) {
    try {
        val intent = Intent().apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse("taobao://item.taobao.com/item.htm?id=$itemId")
        }
        activity.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}


fun openAgreement(activity: Activity) {
    openUrlWithBrowser(activity, "https://cdn.vendor.example/doc/agreement")
}

fun openPrivacy(activity: Activity) {
    openUrlWithBrowser(activity, "https://cdn.vendor.example/doc/privacy")
}


/**
 * Nothing is caught here, unlike the shop helper, so a missing handler for the URL surfaces as an
 * exception to the caller.
 */
fun openUrlWithBrowser(activity: Activity, url: String) {
    val uri = Uri.parse(url)
    val intent = Intent(Intent.ACTION_VIEW, uri)
    activity.startActivity(intent)
}
