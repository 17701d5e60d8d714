/*
 * Coupon gift list reply; code and message are handed to BaseResponse.
 */
package com.alrevo.medreminder.model

class BonusPointCouponResponse(code: Int, message: String?, val gifts: List<CouponGift>): BaseResponse(code, message)
