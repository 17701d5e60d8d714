/*
 * Handles a QQ-login response in the same way as the other login callbacks. On code 0 the user and
 * clinic details are saved before successCallback runs. On failure errorCallback runs before
 * Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class PostLoginQqCallback(private val context: Activity, private val successCallback: (LoginResponse) -> Unit,
                          private val errorCallback: () -> Unit)
    : (Request, Response, Result<LoginResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<LoginResponse, FuelError>) {

        // Only the value is used. It is null after a network or parse failure.
        val (resp, _) = result

        if (resp?.code == 0) {
            Repo.saveUserInfoAndClinicBrief(context, resp.userid, resp.nickname, resp.portrait,
                    resp.boxes.firstOrNull(), resp.clinicProject)
            successCallback(resp)
        } else {
            errorCallback()
            // A null resp means the HTTP status code stands in for the error code.
            Repo.handleErrorResponse(context, resp?.code ?: response.statusCode, resp?.message)
        }
    }
}
