/*
 * Reports the outcome of a request whose body is a plain BaseResponse. Code 0 calls the
 * argument-free successCallback. A missing body or a nonzero code calls errorCallback and then
 * PayRepo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class UserAddressResultHandler(
    private val successCallback: () -> Unit,
    private val errorCallback: () -> Unit,
    private val context: Activity
) : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<BaseResponse, FuelError>) {
        val deserialized = result.component1()
        if (deserialized == null || deserialized.code != 0) {
            // Runs before the shared error handling, so the caller reacts first.
            errorCallback.invoke()
            // Falls back to the HTTP status when no body was parsed, for example 404 with a null
            // message.
            PayRepo.handleErrorResponse(context, deserialized?.code ?: response.statusCode, deserialized?.message)
        } else {
            successCallback.invoke()
        }
    }

}
