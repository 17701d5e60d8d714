/*
 * Wraps a list of CouponDetail with the code and message passed to BaseResponse.
 */
package com.alrevo.medreminder.model

class CouponListResponse(
    code: Int,
    message: String?,
    val coupons: List<CouponDetail>
) : BaseResponse(code, message)
