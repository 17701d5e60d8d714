/*
 * Routes a monthly records reply. Code 0 hands the records map to successCallback. A failed
 * request or a nonzero code runs errorCallback, then Repo.handleErrorResponse with the body's
 * code, or the HTTP status when there is no body.
 */
package com.alrevo.medreminder.model

import android.app.Activity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class RecordsMonthlyCallback(
    private val successCallback: (recordsMonthly: Map<String, Map<String, List<Record>>>) -> Unit,
    private val errorCallback: () -> Unit,
    private val context: Activity,
) : (Request, Response, Result<RecordMonthlyResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<RecordMonthlyResponse, FuelError>) {
        val (recordMonthlyResponse) = result
        // A true comparison proves the body is non-null, so the compiler smart-casts it and
        // records can be read without another null check.
        if (recordMonthlyResponse?.code == 0) {
            successCallback(recordMonthlyResponse.records)
        } else {
            errorCallback()
            Repo.handleErrorResponse(context, recordMonthlyResponse?.code ?: response.statusCode, recordMonthlyResponse?.message)
        }
    }
}
