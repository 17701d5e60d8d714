/*
 * Parses a shopping-cart JSON body into a ShoppingCartResponse with the supplied Gson, reading
 * directly from the response stream.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class ShoppingCartDeserializer(private val gson: Gson) : ResponseDeserializable<ShoppingCartResponse> {
    override fun deserialize(reader: Reader): ShoppingCartResponse {
        return gson.fromJson(reader, ShoppingCartTypeToken().type)
    }
}
