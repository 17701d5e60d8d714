/*
 * Routes the reply to a diary add or update. A body with code 0 runs successCallback. Any other
 * outcome runs errorCallback, then passes the code and message to Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class AddOrUpdateDiaryCallback(
    private val successCallback: () -> Unit,
    private val errorCallback: () -> Unit,
    private val context: Activity,
) : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<BaseResponse, FuelError>) {
        // Destructuring yields the parsed body on success and null when Fuel fails, so a network
        // failure reaches the else branch and reports the HTTP status code instead.
        val (baseResponse) = result
        if (baseResponse?.code == 0) {
            successCallback()
        } else {
            errorCallback()
            Repo.handleErrorResponse(context, baseResponse?.code ?: response.statusCode, baseResponse?.message)
        }
    }
}
