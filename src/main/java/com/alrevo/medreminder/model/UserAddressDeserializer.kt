/*
 * Parses a user-address response body through the injected Gson, taking the target type from
 * UserAddressTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class UserAddressDeserializer(
        private val gson: Gson
) : ResponseDeserializable<UserAddressResponse> {
    override fun deserialize(reader: Reader): UserAddressResponse {
        return gson.fromJson(reader, UserAddressTypeToken().type)
    }
}
