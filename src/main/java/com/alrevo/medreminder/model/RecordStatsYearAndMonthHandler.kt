/*
 * Handles the result of the year-and-month statistics request. On a decoded body with code 0, its
 * two RecordStats are combined into one pair for the success callback; otherwise
 * Repo.handleErrorResponse receives the activity, a code and a message.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class RecordStatsYearAndMonthHandler(
    private val successCallback: (Pair<RecordStats, RecordStats>) -> Unit,
    private val context: Activity
    ) : (Request, Response, Result<RecordStatsYearAndMonthResponse, FuelError>) -> Unit {
    override fun invoke(
        request: Request,
        response: Response,
        result: Result<RecordStatsYearAndMonthResponse, FuelError>
    ) {
        val (recordStatsYearAndMonthResponse) = result
        if(recordStatsYearAndMonthResponse != null && recordStatsYearAndMonthResponse.code == 0) {
            // The pair is ordered month first and year second, so callers read first as the month
            // statistics.
            successCallback(Pair(recordStatsYearAndMonthResponse.month, recordStatsYearAndMonthResponse.year))
        } else {
            // If no body was decoded, the HTTP status code and a null message are passed.
            Repo.handleErrorResponse(context, recordStatsYearAndMonthResponse?.code ?: response.statusCode, recordStatsYearAndMonthResponse?.message)
        }
    }
}
