/*
 * Handles a finished valid-coupon request: code 0 hands the coupon list to the success callback;
 * any other code, or a failed parse, goes to PayRepo with the activity.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class ValidCouponListCallback(
        private val successCallback: (List<CouponDetail>) -> Unit,
        private val context: Activity
) : Handler<CouponListResponse> {
    override fun invoke(req: Request, response: Response,
                        result: Result<CouponListResponse, FuelError>
    ) {
        val couponListResponse = result.component1()

        if (couponListResponse != null && couponListResponse.code == 0) {
            successCallback(couponListResponse.coupons)
        } else {
            // With no parsed body the HTTP status code is reported instead, alongside a null
            // message.
            PayRepo.handleErrorResponse(context,
                    couponListResponse?.code ?: response.statusCode,
                    couponListResponse?.message)
        }
    }
}
