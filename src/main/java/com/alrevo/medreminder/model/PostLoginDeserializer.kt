/*
 * Turns a login response body into a LoginResponse with the injected Gson, using the type held by
 * PostLoginTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class PostLoginDeserializer(private val gson: Gson) : ResponseDeserializable<LoginResponse> {
    override fun deserialize(reader: Reader): LoginResponse
            = gson.fromJson(reader, PostLoginTypeToken().type)
}
