/*
 * Handles a box-login response. When the server returns code 0, the user and clinic details are
 * saved and the response is passed on to successCallback. In every other case errorCallback runs
 * first, and then the error is reported.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class PostLoginByBoxCallback(private val context: Activity, private val successCallback: (BoxLoginResponse) -> Unit,
                             private val errorCallback: () -> Unit)
    : (Request, Response, Result<BoxLoginResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<BoxLoginResponse, FuelError>) {

        val (resp, _) = result

        // A code of 0 is only possible when a body was parsed, so resp is non-null inside this
        // branch.
        if (resp?.code == 0) {
            // Only the first box is stored. An empty list gives null.
            Repo.saveUserInfoAndClinicBrief(context, resp.userid, resp.nickname, resp.portrait,
                    resp.boxes.firstOrNull(), resp.clinicProject)
            successCallback(resp)
        } else {
            errorCallback()
            // If parsing or the request failed, resp is null and the HTTP status code is used
            // instead.
            Repo.handleErrorResponse(context, resp?.code ?: response.statusCode, resp?.message)
        }
    }
}
