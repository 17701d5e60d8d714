/*
 * Holds a user's PurchaseUnit items with an optional coupon id and source.
 */
package com.alrevo.medreminder.model

data class EnquiryRequest(
    val userId: String,
    val orderProducts: List<PurchaseUnit>,
    val couponId: String?,
    val source: String?
)
