/*
 * Routes a Fuel place-order callback. A parsed body with code 0 goes whole to successCallback. A
 * missing body or a nonzero code first calls errorCallback and then reports through
 * PayRepo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class PlaceOrderResultHandler(
    private val successCallback: (PlaceOrderResponse) -> Unit,
    private val errorCallback: () -> Unit,
    private val context: Activity
) : (Request, Response, Result<PlaceOrderResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<PlaceOrderResponse, FuelError>) {
        val deserialized = result.component1()
            if (deserialized != null && deserialized.code == 0) {
                successCallback.invoke(deserialized)
            } else {
                // errorCallback fires before handleErrorResponse, so the caller's own reaction
                // always comes first.
                errorCallback.invoke()
                // The body's code wins over the HTTP status, which is used only when nothing was
                // parsed.
                PayRepo.handleErrorResponse(context, deserialized?.code ?: response.statusCode, deserialized?.message)
            }
        }

}
