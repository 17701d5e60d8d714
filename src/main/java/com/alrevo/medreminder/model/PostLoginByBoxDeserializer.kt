/*
 * Turns a box-login response body into a BoxLoginResponse with the injected Gson, using the type
 * held by PostLoginByBoxTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class PostLoginByBoxDeserializer(private val gson: Gson) : ResponseDeserializable<BoxLoginResponse> {
    override fun deserialize(reader: Reader): BoxLoginResponse
            = gson.fromJson(reader, PostLoginByBoxTypeToken().type)
}
