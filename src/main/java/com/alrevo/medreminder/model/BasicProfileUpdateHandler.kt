/*
 * Turns a profile-update reply into either the success callback, when the parsed body reports code
 * 0, or Repo.handleErrorResponse with the activity.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class BasicProfileUpdateHandler(private val successCallback: () -> Unit, private val context: Activity) :
    (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
    override fun invoke(req: Request,
                        rep: com.github.kittinunf.fuel.core.Response,
                        result: com.github.kittinunf.result.Result<BaseResponse, FuelError>) {
        val (d, _) = result
        if (d?.code == 0) {
            successCallback()
        } else {
            // Without a parsed body, the HTTP status code stands in for the error code and the
            // message is null.
            Repo.handleErrorResponse(context, d?.code ?: rep.statusCode, d?.message)
        }
    }
}
