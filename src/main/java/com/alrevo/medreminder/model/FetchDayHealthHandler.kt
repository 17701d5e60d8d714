/*
 * Routes a day health fetch result: when the body parsed and its code is 0, the whole response
 * goes to the callback, otherwise Repo.handleErrorResponse handles it.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class FetchDayHealthHandler(private val callback: (DayHealthResponse) -> Unit,
                                     private val context: Activity) :
        (Request, Response, Result<DayHealthResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<DayHealthResponse, FuelError>) {
        val (dayHealthData, _) = result
        if(dayHealthData != null && dayHealthData.code == 0) {
            callback(dayHealthData)
        } else {
            // A parsed body reports its own nonzero code and message; with no body the HTTP status
            // is used, so an unparsed 503 reports 503.
            Repo.handleErrorResponse(context, dayHealthData?.code ?: response.statusCode, dayHealthData?.message)
        }
    }
}
