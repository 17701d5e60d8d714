package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

/**
 * Turns a response body into ShoppingCartResponse for Fuel, using the type from
 * ShoppingCartTypeToken.
 */
class ShoppingCartDeserializer(
        private val gson: Gson
) : ResponseDeserializable<ShoppingCartResponse> {
    override fun deserialize(reader: Reader): ShoppingCartResponse {
        return gson.fromJson(reader, ShoppingCartTypeToken().type)
    }
}
