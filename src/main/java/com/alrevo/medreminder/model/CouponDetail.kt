/*
 * Coupon values, with the expiry string turned into a Date.
 */
package com.alrevo.medreminder.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class CouponDetail (
    val id: String,
    val discount: Double,
    val expireTime: String,
    val minPrice: Double,
    val product: String?
) {
    /**
     * Reparsed on every read, as midnight in local time; text that does not start as yyyy-MM-dd
     * throws ParseException.
     */
    val expireDate: Date
        get() = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(expireTime)
}
