/*
 * Converts a bind box response body into a BindBoxResponse with the injected Gson, using
 * FetchBindBoxTypeToken for the type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class FetchBindBoxDeserializer(private val gson: Gson) :
        ResponseDeserializable<BindBoxResponse> {
    override fun deserialize(reader: Reader): BindBoxResponse? {
        return gson.fromJson(
                reader,
                FetchBindBoxTypeToken().type
        )
    }
}
