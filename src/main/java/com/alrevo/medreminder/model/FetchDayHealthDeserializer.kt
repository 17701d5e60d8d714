/*
 * Parses a day health body into a DayHealthResponse with the injected Gson, using
 * FetchDayHealthTypeToken for the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class FetchDayHealthDeserializer(private val gson: Gson) :
        ResponseDeserializable<DayHealthResponse> {
    override fun deserialize(reader: Reader): DayHealthResponse? {
        return gson.fromJson(
                reader,
                FetchDayHealthTypeToken().type
        )
    }
}
