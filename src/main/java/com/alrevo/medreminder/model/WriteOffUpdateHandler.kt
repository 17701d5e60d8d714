/*
 * Routes a write-off reply to the success callback when the parsed body reports code 0, and to
 * Repo.handleErrorResponse with the activity otherwise.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class WriteOffUpdateHandler(private val successCallback: () -> Unit, private val context: Activity) :
    (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
    override fun invoke(req: Request,
                        rep: com.github.kittinunf.fuel.core.Response,
                        result: com.github.kittinunf.result.Result<BaseResponse, FuelError>) {
        // d is null when the request or JSON parsing failed, which always leads to the error
        // branch.
        val (d, _) = result
        if (d?.code == 0) {
            successCallback()
        } else {
            // Falls back to the HTTP status code when no body was parsed; the message is then
            // null.
            Repo.handleErrorResponse(context, d?.code ?: rep.statusCode, d?.message)
        }
    }
}
