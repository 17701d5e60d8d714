package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

/**
 * Passes the whole cart response on when code is 0; other outcomes go to
 * PayRepo.handleErrorResponse.
 */
internal class ShoppingCartCallback(
        private val successCallback: (ShoppingCartResponse) -> Unit,
        private val context: Activity
) : Handler<ShoppingCartResponse> {
    override fun invoke(request: Request, response: Response,
                        result: Result<ShoppingCartResponse, FuelError>
    ) {
        val shoppingCartResponse = result.component1()

        if (shoppingCartResponse != null && shoppingCartResponse.code == 0) {
            successCallback(shoppingCartResponse)
        } else {
            // With no parsed body, the HTTP status code stands in for the server code.
            PayRepo.handleErrorResponse(context,
                    shoppingCartResponse?.code ?: response.statusCode,
                    shoppingCartResponse?.message)
        }
    }
}
