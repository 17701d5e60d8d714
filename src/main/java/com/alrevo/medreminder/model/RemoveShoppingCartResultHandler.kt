/*
 * Handles a Fuel remove-from-cart callback. A parsed body with code 0 is passed whole to
 * successCallback. Otherwise only PayRepo.handleErrorResponse runs, with the Activity, a code and
 * the message.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class RemoveShoppingCartResultHandler(
    private val successCallback: (ShoppingCartResponse) -> Unit,
    private val context: Activity
) : (Request, Response, Result<ShoppingCartResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<ShoppingCartResponse, FuelError>) {
        val deserialized = result.component1()
        if (deserialized == null || deserialized.code != 0) {
            // When nothing parsed, the HTTP status code is passed instead, with a null message.
            PayRepo.handleErrorResponse(context, deserialized?.code ?: response.statusCode, deserialized?.message)
        } else {
            successCallback.invoke(deserialized)
        }
    }

}
