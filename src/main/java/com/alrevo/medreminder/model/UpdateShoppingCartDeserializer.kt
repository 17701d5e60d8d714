/*
 * Lets Fuel parse a response body into ShoppingCartResponse with the given Gson, taking the target
 * type from UpdateShoppingCartTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class UpdateShoppingCartDeserializer(private val gson: Gson) : ResponseDeserializable<ShoppingCartResponse> {
    override fun deserialize(reader: Reader): ShoppingCartResponse? {
        return gson.fromJson(reader, UpdateShoppingCartTypeToken().type)
    }

}
