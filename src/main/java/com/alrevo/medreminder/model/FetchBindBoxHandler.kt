/*
 * Routes a bind box result: a parsed response with code 0 is passed whole to the callback, and any
 * other outcome goes to Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class FetchBindBoxHandler(private val callback: (BindBoxResponse) -> Unit,
                                   private val context: Activity) :
        (Request, Response, Result<BindBoxResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<BindBoxResponse, FuelError>) {
        val (deviceId, _) = result
        if(deviceId != null && deviceId.code == 0) {
            callback(deviceId)
        } else {
            // The body's code is reported if one was parsed, and the HTTP status code is reported
            // otherwise.
            Repo.handleErrorResponse(context, deviceId?.code ?: response.statusCode, deviceId?.message)
        }
    }
}
