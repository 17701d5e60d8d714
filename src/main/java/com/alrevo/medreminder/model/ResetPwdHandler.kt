/*
 * Turns the outcome of a Fuel reset pwd request into callbacks. Code 0 in the parsed body runs
 * successCallback. A missing body or a nonzero code runs errorCallback first and then
 * Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

/**
 * Class to handle a successful/failed reset pwd action
 */

internal class ResetPwdHandler(private val successCallback: () -> Unit,
                               private val errorCallback: () -> Unit,
                               private val context: Activity)
    : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {

    override fun invoke(req: Request, res: Response, result: Result<BaseResponse, FuelError>) {
        val (response) = result

        if (response == null || response.code != 0) {

            // The caller's errorCallback runs before the shared error handling.
            errorCallback()
            // With no body, the HTTP status code and a null message are passed instead.
            Repo.handleErrorResponse(context, response?.code ?: res.statusCode, response?.message)
        } else {
            successCallback()
        }
    }
}
