/*
 * Handles a finished user-address request: a response with code 0 becomes a ShopAddress, or null
 * when any field is missing, and is passed to the success callback; other outcomes go to PayRepo's
 * error handling with the activity.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class UserAddressCallback(
        private val successCallback: (ShopAddress?) -> Unit,
        private val context: Activity
) : Handler<UserAddressResponse> {
    override fun invoke(request: Request, response: Response,
                        result: Result<UserAddressResponse, FuelError>
    ) {
        val userAddressResponse = result.component1()

        if (userAddressResponse != null && userAddressResponse.code == 0) {
            // All four of phone, name, address and area must be non-null; e.g. a missing area
            // still counts as success but delivers null, so callers must handle a null address.
            val shopAddress: ShopAddress? =
                    if (userAddressResponse.phone == null
                            || userAddressResponse.name == null
                            || userAddressResponse.address == null
                            || userAddressResponse.area == null) {
                        null
                    } else {
                        ShopAddress(
                                userAddressResponse.name,
                                userAddressResponse.phone,
                                userAddressResponse.area,
                                userAddressResponse.address)
                    }
            successCallback(shopAddress)
        } else {
            // Falls back to the HTTP status when nothing was parsed.
            PayRepo.handleErrorResponse(context,
                    userAddressResponse?.code ?: response.statusCode,
                    userAddressResponse?.message)
        }
    }
}
