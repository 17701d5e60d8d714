/*
 * Maps the result of a Fuel request with a BaseResponse body onto one of two callbacks. The
 * factory returns the handler typed as a plain function, so it can be passed where Fuel expects a
 * response callback. Code 0 means success, and every failure also goes to Repo.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal fun getAddReminderHandler(
  successCallback: () -> Unit,
  errorCallback: () -> Unit,
  context: Activity
):
  (Request, Response, Result<BaseResponse, FuelError>) -> Unit = AddReminderHandler(
  successCallback, errorCallback, context
)

internal class AddReminderHandler(
  private val successCallback: () -> Unit,
  private val errorCallback: () -> Unit,
  private val context: Activity
) : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
  override fun invoke(

    @Suppress("UNUSED_PARAMETER")
    request: Request,

    response: Response,
    result: Result<BaseResponse, FuelError>
  ) {
    // component1 gives the parsed body on success, or null when the request or parsing failed.
    when (val resp = result.component1()) {
      null -> {
        errorCallback()
        // With no body, the HTTP status code stands in for the error code, and there is no
        // message.
        Repo.handleErrorResponse(context, response.statusCode, null)
      }

      else -> {
        when (resp.code) {
          0 -> successCallback()
          else -> {
            // The error callback runs before Repo is given the server's own code and message.
            errorCallback()
            Repo.handleErrorResponse(context, resp.code, resp.message)
          }
        }
      }
    }
  }
}
