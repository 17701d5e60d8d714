/*
 * Turns a Fuel enquiry response into one of two outcomes: a parsed body with code 0 passes its
 * totalPrice to successCallback, and anything else goes to PayRepo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class EnquiryResultHandler(
    private val successCallback: (Double) -> Unit,
    private val context: Activity
) : (Request, Response, Result<EnquiryResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<EnquiryResponse, FuelError>) {
        val deserialized = result.component1()
        if (deserialized == null || deserialized.code != 0) {
            // Without a parsed body the HTTP status code is reported instead, for example 502 with
            // a null message.
            PayRepo.handleErrorResponse(context, deserialized?.code ?: response.statusCode, deserialized?.message)
        } else {
            successCallback.invoke(deserialized.totalPrice)
        }
    }

}
