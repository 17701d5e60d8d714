/*
 * Carries one order's prices, purchased units, payment state and delivery contact details.
 */
package com.alrevo.medreminder.model

/**
 * payState alone is mutable after construction; expressNumber may be null.
 */
data class OrderDetail(
    val orderId: String,
    val totalPrice: Double,
    val totalOriginalPrice: Double,
    val totalDiscount: Double,
    val products: List<PurchaseUnitDetail>,
    var payState: Int,
    val createTime: Long,
    val name: String,
    val phone: String,
    val address: String,
    val expressNumber: String?,
)
