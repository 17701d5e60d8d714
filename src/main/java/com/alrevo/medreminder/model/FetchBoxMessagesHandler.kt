/*
 * Routes a box message fetch result: a parsed body with code 0 passes its message list to the
 * callback, and otherwise the activity and error details go to Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class FetchBoxMessagesHandler(private val callback: (List<BoxMessage>) -> Unit,
                                       private val context: Activity) :
        (Request, Response, Result<BoxMessageResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<BoxMessageResponse, FuelError>) {
        val (messages, _) = result
        if(messages != null && messages.code == 0) {
            callback(messages.messages)
        } else {
            // When no body parsed, the HTTP status code is reported with a null message in place
            // of the server's code.
            Repo.handleErrorResponse(context, messages?.code ?: response.statusCode, messages?.message)
        }
    }
}
