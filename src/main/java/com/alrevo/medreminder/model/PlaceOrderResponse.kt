/*
 * Server reply to placing an order, carrying its WeChat prepay data.
 */
package com.alrevo.medreminder.model

class PlaceOrderResponse(
        code: Int,
        message: String?,
        val wxpay: PreWxPay

): BaseResponse(code, message)
