/*
 * Routes a user info reply. Code 0 hands the whole UserInfoResponse to successCallback. Any
 * failure goes only to Repo.handleErrorResponse, since this callback has no error callback for the
 * caller.
 */
package com.alrevo.medreminder.model

import android.app.Activity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class UserInfoCallback(
    private val successCallback: (userInfoResponse: UserInfoResponse) -> Unit,
    private val context: Activity,
) : (Request, Response, Result<UserInfoResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<UserInfoResponse, FuelError>) {
        val (userInfoResponse) = result
        if (userInfoResponse?.code == 0) {
            successCallback(userInfoResponse)
        } else {
            // Without a body, as after a network failure, this passes the HTTP status code and a
            // null message.
            Repo.handleErrorResponse(context, userInfoResponse?.code ?: response.statusCode, userInfoResponse?.message)
        }
    }
}
