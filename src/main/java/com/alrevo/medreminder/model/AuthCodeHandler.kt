/*
 * Checks the BaseResponse result of a Fuel request and acts only on failure. The factory returns
 * the handler typed as a plain function, so it can be passed as a Fuel response callback. Every
 * failure runs the error callback and then goes to Repo.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal fun getAuthCodeHandler(
  errorCallback: () -> Unit,
  context: Activity
):
  (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
  return AuthCodeHandler(errorCallback, context)
}

internal class AuthCodeHandler(
  private val errorCallback: () -> Unit,
  private val context: Activity
) : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
  override fun invoke(

    @Suppress("UNUSED_PARAMETER")
    request: Request,

    response: Response,
    result: Result<BaseResponse, FuelError>
  ) {
    // The value is null when the request or parsing failed.
    when (val resp = result.component1()) {
      null -> {
        errorCallback()
        Repo.handleErrorResponse(context, response.statusCode, null)
      }

      else -> {
        when (resp.code) {
          // Code 0 needs no action, since this handler has no success callback.
          0 -> {}
          else -> {
            errorCallback()
            Repo.handleErrorResponse(context, resp.code, resp.message)
          }
        }
      }
    }
  }
}
