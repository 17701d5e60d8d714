/*
 * Parses a Fuel response body into a RecordStatsAllResponse with the injected Gson, using an
 * anonymous TypeToken subclass to give fromJson the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class RecordStatsAllDeserializer(private val gson: Gson): ResponseDeserializable<RecordStatsAllResponse> {
    override fun deserialize(reader: Reader): RecordStatsAllResponse? {
        val type = object : TypeToken<RecordStatsAllResponse>(){}.type
        return gson.fromJson<RecordStatsAllResponse>(reader, type)
    }
}
