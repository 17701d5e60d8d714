/*
 * Plain data holder for a coupon gift, where product and minPrice may be null.
 */
package com.alrevo.medreminder.model

data class CouponGift(
    val giftId: Int,
    val point: Int,
    val discount: Double,
    val product: String?,
    val minPrice: Double?
)
