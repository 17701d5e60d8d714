/*
 * Turns the outcome of a Fuel register request into callbacks. A parsed body with code 0 runs
 * successCallback. A missing body or a nonzero code runs errorCallback and then hands the error to
 * Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

/**
 * Class to handle a successful/failed register action
 */

internal class PostRegisterHandler(private val successCallback: () -> Unit,
                                   private val errorCallback: () -> Unit,
                                   private val context: Activity)
    : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {

    override fun invoke(req: Request, res: Response, result: Result<BaseResponse, FuelError>) {
        // Destructuring the Result gives the parsed body, or null when the request or parsing
        // failed.
        val (response) = result

        if (response == null || response.code != 0) {

            errorCallback()
            // With no body, the HTTP status code is used instead and the message is null, so a
            // failed 500 reply reports code 500.
            Repo.handleErrorResponse(context, response?.code ?: res.statusCode, response?.message)
        } else {
            successCallback()
        }
    }
}
