/*
 * Routes a product-detail reply: a parsed body with code 0 goes whole to the success callback, and
 * everything else goes to PayRepo's shared error handler.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class ProductDetailCallback(private val successCallback: (ShopProductDetailResponse) -> Unit, private val context: Activity)
    : (Request, Response, Result<ShopProductDetailResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<ShopProductDetailResponse, FuelError>) {
        val (res, _) = result
        if (res != null && res.code == 0) {
            successCallback(res)
        } else {
            // A body with a nonzero code, e.g. 3, is reported with its own code and message, not
            // the HTTP status.
            PayRepo.handleErrorResponse(context, res?.code ?: response.statusCode, res?.message)
        }
    }
}
