/*
 * Handles a finished place-order request: a parsed response with code 0 goes to the success
 * callback, and anything else runs the error callback, then PayRepo's error handling.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class PlaceOrderCallback(
        private val successCallback: (PlaceOrderResponse) -> Unit,
        private val errorCallback: () -> Unit,
        private val context: Activity
) : Handler<PlaceOrderResponse> {
    override fun invoke(request: Request, response: Response,
                        result: Result<PlaceOrderResponse, FuelError>
    ) {
        // component1 yields the parsed value, or null when the request or parsing failed.
        val placeOrderResponse = result.component1()

        if (placeOrderResponse != null && placeOrderResponse.code == 0) {
            successCallback(placeOrderResponse)
        } else {
            errorCallback()
            // Without a parsed body the HTTP status is passed as the code, e.g. 500 with a null
            // message.
            PayRepo.handleErrorResponse(context,
                    placeOrderResponse?.code ?: response.statusCode,
                    placeOrderResponse?.message)
        }
    }
}
