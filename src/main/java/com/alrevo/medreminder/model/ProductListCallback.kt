/*
 * Routes a product-list reply: a parsed body with code 0 passes its products to the success
 * callback, and any other outcome goes to PayRepo's error handler.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class ProductListCallback(private val successCallback: (List<ShopProduct>) -> Unit, private val context: Activity)
    : (Request, Response, Result<ShopProductsResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<ShopProductsResponse, FuelError>) {
        val (res, _) = result
        if (res != null && res.code == 0) {
            // Only the products list is passed on, and the rest of the body is dropped.
            successCallback(res.products)
        } else {
            PayRepo.handleErrorResponse(context, res?.code ?: response.statusCode, res?.message)
        }
    }
}
