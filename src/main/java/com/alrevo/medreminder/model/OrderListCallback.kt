/*
 * Routes an order-list reply: a parsed body with code 0 passes its orders list to the success
 * callback, and anything else goes to PayRepo's shared error handler.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class OrderListCallback(private val successCallback: (List<OrderDetail>) -> Unit, private val context: Activity)
    : (Request, Response, Result<OrderListResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<OrderListResponse, FuelError>) {
        val (res, _) = result
        if (res != null && res.code == 0) {
            successCallback(res.orders)
        } else {
            // Without a parsed body the HTTP status is sent as the code, e.g. 500 with a null
            // message.
            PayRepo.handleErrorResponse(context, res?.code ?: response.statusCode, res?.message)
        }
    }
}
