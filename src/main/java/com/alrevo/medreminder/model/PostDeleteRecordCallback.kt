/*
 * Handles the result of a delete-record request. A parsed body with code 0 runs successCallback,
 * and any other outcome is reported through Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class PostDeleteRecordCallback(private val successCallback: () -> Unit, private val context: Activity)
    : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<BaseResponse, FuelError>) {

        // Only the value is kept. It is null when the request or the parsing failed, so the error
        // half is not needed.
        val (resp, _) = result
        if (resp?.code == 0) {
            successCallback()
        } else {
            // With no parsed body, the HTTP status code is passed in place of the server's code,
            // and the message is null.
            Repo.handleErrorResponse(context, resp?.code ?: response.statusCode, resp?.message)
        }
    }
}
