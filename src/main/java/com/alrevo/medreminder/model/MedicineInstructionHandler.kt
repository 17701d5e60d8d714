/*
 * Sends a finished medicine instruction request to one of two callbacks. A decoded body with code
 * 0 goes to the success callback; anything else goes to the error callback, along with the stored
 * activity.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class MedicineInstructionHandler(private val successCallback: (MedicineInstructionResponse) -> Unit,
                                          private val errorCallback: (Activity, Int, String?) -> Unit,
                                          private val context: Activity): (Request, Response, Result<MedicineInstructionResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<MedicineInstructionResponse, FuelError>) {
        // Destructuring takes the result's success value, which is null when the request failed.
        val (retrievedInstruction) = result
        if(retrievedInstruction != null && retrievedInstruction.code == 0) {
            successCallback(retrievedInstruction)
        } else {
            // The body's own code is passed when a body exists. For example, body code 3 passes 3
            // with its message, while a failed request passes the HTTP status and a null message.
            errorCallback(context, retrievedInstruction?.code ?: response.statusCode, retrievedInstruction?.message)
        }
    }
}
