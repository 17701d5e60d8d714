/*
 * Runs a success callback when a Fuel request's BaseResponse has code 0. The factory returns the
 * handler typed as a plain function, so it can be passed as a Fuel response callback. There is no
 * error callback, so failures are only passed to Repo.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal fun getBleBoxAddRecordsHandler(
  successCallback: () -> Unit,
  context: Activity
):
  (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
  return BleBoxAddRecordsHandler(successCallback, context)
}

internal class BleBoxAddRecordsHandler(
  private val successCallback: () -> Unit,
  private val context: Activity
) : (Request, Response, Result<BaseResponse, FuelError>) -> Unit {
  override fun invoke(

    @Suppress("UNUSED_PARAMETER")
    request: Request,

    response: Response,
    result: Result<BaseResponse, FuelError>
  ) {
    when (val resp = result.component1()) {
      null -> {
        // A failed request or parse yields no body, so only the HTTP status is passed on, with no
        // message.
        Repo.handleErrorResponse(context, response.statusCode, null)
      }

      else -> {
        when (resp.code) {
          0 -> successCallback()
          else -> Repo.handleErrorResponse(context, resp.code, resp.message)
        }
      }
    }
  }
}
