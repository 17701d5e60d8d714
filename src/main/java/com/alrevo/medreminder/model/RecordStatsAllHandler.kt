/*
 * Handles the result of the all-records statistics request. A decoded body with code 0 passes its
 * stats map to the success callback; otherwise both the error callback and
 * Repo.handleErrorResponse run.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class RecordStatsAllHandler(
    private val successCallback: (Map<String, RecordStats>) -> Unit,
    private val errorCallback: ()-> Unit,
    private val context: Activity) : (Request, Response, Result<RecordStatsAllResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<RecordStatsAllResponse, FuelError>) {
        val (recordStatsAllResponse) = result
        if(recordStatsAllResponse != null && recordStatsAllResponse.code == 0)
            successCallback(recordStatsAllResponse.stats)
        else {
            // The no-argument error callback runs first. The shared handler then gets the body's
            // code, or the HTTP status and a null message when nothing was decoded.
            errorCallback()
            Repo.handleErrorResponse(context, recordStatsAllResponse?.code ?: response.statusCode, recordStatsAllResponse?.message)
        }
    }
}
