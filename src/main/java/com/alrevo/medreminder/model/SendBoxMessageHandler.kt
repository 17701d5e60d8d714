/*
 * Checks the BaseResponse from a finished Fuel request. Code 0 calls successCallback. Anything
 * else, including a body that failed to parse, goes to Repo.handleErrorResponse with the Activity,
 * and no failure callback is run.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

/**
 * Class to handle a successful/failed rest action from a network request
 */

internal class SendBoxMessageHandler(private val successCallback: () -> Unit,
                                     private val context: Activity)
    : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {

    override fun invoke(req: Request, res: Response, result: Result<BaseResponse, FuelError>) {
        val (response) = result

        if (response == null || response.code != 0) {

            // Without a parsed body, the HTTP status code is passed as the error code and the
            // message is null.
            Repo.handleErrorResponse(context, response?.code ?: res.statusCode, response?.message)
        } else {
            successCallback()
        }
    }
}
