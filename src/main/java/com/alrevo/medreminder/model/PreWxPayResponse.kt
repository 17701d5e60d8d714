/*
 * Server reply carrying the same payment fields as PreWxPay flattened beside code and message.
 */
package com.alrevo.medreminder.model

class PreWxPayResponse(
        code: Int,
        message: String?,
        val orderId: String,
        val partnerId: String,
        val prepayId: String,
        val nonceStr: String,
        val timestamp: String,
        val sign: String

) : BaseResponse(code, message)
