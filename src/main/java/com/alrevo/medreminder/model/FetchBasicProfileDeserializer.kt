/*
 * Deserializes a basic profile body into a BasicProfileResponse with the injected Gson, taking the
 * type from FetchBasicProfileTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class FetchBasicProfileDeserializer(private val gson: Gson) :
        ResponseDeserializable<BasicProfileResponse> {
    override fun deserialize(reader: Reader): BasicProfileResponse? {
        return gson.fromJson(
                reader,
                FetchBasicProfileTypeToken().type
        )
    }
}
