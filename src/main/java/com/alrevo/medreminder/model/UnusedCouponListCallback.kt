/*
 * Handles a finished coupon-list request: when the parsed response has code 0, its coupons go to
 * the success callback; otherwise the error is reported through PayRepo with the activity.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class UnusedCouponListCallback(
        private val successCallback: (List<CouponDetail>) -> Unit,
        private val context: Activity
) : Handler<CouponListResponse> {
    override fun invoke(request: Request, response: Response,
                        result: Result<CouponListResponse, FuelError>
    ) {
        val couponListResponse = result.component1()

        if (couponListResponse != null && couponListResponse.code == 0) {
            val unusedCouponList = couponListResponse.coupons
            successCallback(unusedCouponList)
        } else {
            // A null parse result falls back to the HTTP status code, e.g. 404, with a null
            // message; no caller callback runs on this path.
            PayRepo.handleErrorResponse(context,
                    couponListResponse?.code ?: response.statusCode,
                    couponListResponse?.message)
        }
    }
}
