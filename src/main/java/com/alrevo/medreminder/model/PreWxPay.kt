/*
 * Values needed to start a WeChat payment for the order with orderId.
 */
package com.alrevo.medreminder.model

data class PreWxPay(
        val orderId: String,
        val partnerId: String,
        val prepayId: String,
        val nonceStr: String,
        val timestamp: String,
        val sign: String
)
