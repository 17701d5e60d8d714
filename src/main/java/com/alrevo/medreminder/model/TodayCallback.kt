/*
 * Routes the reply for today. Code 0 unpacks the reminders, the other records and the reminders
 * version into the three arguments of successCallback. A failed request or a nonzero code runs
 * errorCallback, then Repo.handleErrorResponse with the body code or the HTTP status.
 */
package com.alrevo.medreminder.model

import android.app.Activity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class TodayCallback(
    private val successCallback: (reminders: List<ReminderAndRecordResponse>,
                                  otherRecords: List<Record>,
                                  remindersVersion: Int?) -> Unit,
    private val errorCallback: () -> Unit,
    private val context: Activity,
) : (Request, Response, Result<TodayResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<TodayResponse, FuelError>) {
        val (todayResponse) = result
        if (todayResponse?.code == 0) {
            // remindersVersion is passed through unchanged and may be null; the lists are passed
            // as the body holds them.
            successCallback(todayResponse.reminders, todayResponse.otherRecords, todayResponse.remindersVersion)
        } else {
            errorCallback()
            Repo.handleErrorResponse(context, todayResponse?.code ?: response.statusCode, todayResponse?.message)
        }
    }
}
