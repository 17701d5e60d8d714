/*
 * Handles a login response. On code 0 the user info, the first box and the clinic project are
 * saved through Repo, and then successCallback receives the response. Otherwise errorCallback runs
 * before the error is reported.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class PostLoginCallback(private val context: Activity, private val successCallback: (LoginResponse) -> Unit,
                        private val errorCallback: () -> Unit)
    : (Request, Response, Result<LoginResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<LoginResponse, FuelError>) {

        // The value is null whenever the request failed or the body could not be parsed.
        val (resp, _) = result

        if (resp?.code == 0) {
            Repo.saveUserInfoAndClinicBrief(context, resp.userid, resp.nickname, resp.portrait,
                    resp.boxes.firstOrNull(), resp.clinicProject)
            successCallback(resp)
        } else {
            errorCallback()
            // The server's code is preferred. If no body was parsed, the HTTP status code takes
            // its place.
            Repo.handleErrorResponse(context, resp?.code ?: response.statusCode, resp?.message)
        }
    }
}
