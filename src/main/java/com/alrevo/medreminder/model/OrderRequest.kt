/*
 * Carries a user's ordered units, an optional coupon id, a payment type and an optional source.
 */
package com.alrevo.medreminder.model

data class OrderRequest(
    val userId: String,
    val orderProducts :List<PurchaseUnit>,
    val couponId: String?,
    val payType: Int,
    val source: String?,
)
