/*
 * Routes a basic profile fetch result: when the body parsed and its code is 0, the whole response
 * goes to the callback, otherwise Repo.handleErrorResponse is called.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class FetchBasicProfileHandler(private val callback: (BasicProfileResponse) -> Unit,
                                        private val context: Activity) :
        (Request, Response, Result<BasicProfileResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<BasicProfileResponse, FuelError>) {
        val (profile, _) = result
        if(profile != null && profile.code == 0) {
            callback(profile)
        } else {
            // The body's code takes priority, and the HTTP status is used only when nothing was
            // parsed, for example 404.
            Repo.handleErrorResponse(context, profile?.code ?: response.statusCode, profile?.message)
        }
    }
}
