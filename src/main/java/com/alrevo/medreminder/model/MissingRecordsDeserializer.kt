/*
 * Parses a Fuel response body into a MissingRecordResponse with the injected Gson, using an
 * anonymous TypeToken subclass to give fromJson the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class MissingRecordsDeserializer(private val gson: Gson): ResponseDeserializable<MissingRecordResponse> {
    override fun deserialize(reader: Reader): MissingRecordResponse? {
        val type = object : TypeToken<MissingRecordResponse>(){}.type
        return gson.fromJson<MissingRecordResponse>(reader, type)
    }
}
