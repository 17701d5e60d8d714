/*
 * Carries a totalPrice together with the BaseResponse code and message.
 */
package com.alrevo.medreminder.model

class EnquiryResponse(
    code: Int,
    message: String?,
    val totalPrice: Double
) : BaseResponse(code, message)
