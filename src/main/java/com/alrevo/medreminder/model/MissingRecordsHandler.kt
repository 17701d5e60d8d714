/*
 * Handles the result of a missing-records request. A decoded body with code 0 hands its missings
 * list to the success callback; otherwise Repo.handleErrorResponse receives the activity, a code
 * and a message.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class MissingRecordsHandler(private val successCallback: (List<MissingRecord>) -> Unit, private val context: Activity) : (Request, Response, Result<MissingRecordResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<MissingRecordResponse, FuelError>) {
        val (missingRecordResponse) = result
        if(missingRecordResponse != null && missingRecordResponse.code == 0) {
            missingRecordResponse.missings.let { successCallback(it) }
        } else {
            // If no body was decoded, the HTTP status code and a null message are passed.
            Repo.handleErrorResponse(context, missingRecordResponse?.code ?: response.statusCode, missingRecordResponse?.message)
        }
    }
}
