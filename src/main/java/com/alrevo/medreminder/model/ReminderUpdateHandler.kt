/*
 * Routes a reminder-update reply: code 0 in the parsed body runs the success callback; anything
 * else, including a missing body, runs the error callback and then Repo.handleErrorResponse with
 * the activity.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class ReminderUpdateHandler(private val successCallback: () -> Unit,
                                     private val errorCallback: () -> Unit,
                                     private val context: Activity) :
        (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
    override fun invoke(req: Request,
                        rep: com.github.kittinunf.fuel.core.Response,
                        result: com.github.kittinunf.result.Result<BaseResponse, FuelError>) {
        val (d, _) = result
        if (d?.code == 0) {
            successCallback()
        } else {
            // The caller's error callback runs before the shared error handling.
            errorCallback()
            // Without a parsed body, the HTTP status code replaces the error code and the message
            // is null.
            Repo.handleErrorResponse(context, d?.code ?: rep.statusCode, d?.message)
        }
    }
}
