/*
 * Splits a Fuel callback carrying a PreWxPayResponse. Code 0 passes the whole body to
 * successCallback. Any other case calls errorCallback and then PayRepo.handleErrorResponse with
 * the Activity.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class WxPayResultHandler(
    private val successCallback: (PreWxPayResponse) -> Unit,
    private val errorCallback: () -> Unit,
    private val context: Activity
) : (Request, Response, Result<PreWxPayResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<PreWxPayResponse, FuelError>) {
        val deserialized = result.component1()
        if (deserialized != null && deserialized.code == 0) {
            successCallback.invoke(deserialized)
        } else {
            // The caller's errorCallback always precedes the shared error report.
            errorCallback.invoke()
            // The body's code and message are used when present. Otherwise the HTTP status code is
            // sent with a null message.
            PayRepo.handleErrorResponse(context, deserialized?.code ?: response.statusCode, deserialized?.message)
        }
    }

}
