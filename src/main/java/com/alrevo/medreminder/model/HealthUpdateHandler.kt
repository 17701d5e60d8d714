/*
 * Routes a health-update reply to the success callback when the parsed body reports code 0, and to
 * Repo.handleErrorResponse with the activity otherwise.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class HealthUpdateHandler(private val successCallback: () -> Unit, private val context: Activity) :
    (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
    override fun invoke(req: Request,
                        rep: com.github.kittinunf.fuel.core.Response,
                        result: com.github.kittinunf.result.Result<BaseResponse, FuelError>) {
        // d is the parsed body, or null when the request or JSON parsing failed; null always takes
        // the error branch.
        val (d, _) = result
        if (d?.code == 0) {
            successCallback()
        } else {
            // With no body, the HTTP status code is reported instead and the message is null.
            Repo.handleErrorResponse(context, d?.code ?: rep.statusCode, d?.message)
        }
    }
}
