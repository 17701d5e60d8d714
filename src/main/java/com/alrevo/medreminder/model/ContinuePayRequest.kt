/*
 * Bundles a user id, an order id and an integer pay type as one value.
 */
package com.alrevo.medreminder.model

data class ContinuePayRequest (
    val userId: String,
    val orderId: String,
    val payType: Int
)
