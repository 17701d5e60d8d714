/*
 * Fixed SMS exchange options, each pairing a spec code with amount, point cost and display text.
 */
package com.alrevo.medreminder.model

enum class PointExchangeSms(val spec: Int, val amount: Int, val point: Int, val desp: String) {
    SMS_10(1, 10, 600, "服药精灵-全网通免费短信10条"),
    SMS_50(2, 50, 2000, "服药精灵-全网通免费短信50条"),
    SMS_100(3, 100, 3500, "服药精灵-全网通免费短信100条")
}
