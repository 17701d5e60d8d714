/*
 * Parses a Fuel response body into a RecordMonthlyResponse with the injected Gson, using an
 * anonymous TypeToken subclass to give fromJson the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class RecordsMonthlyDeserializer(private val gson: Gson):ResponseDeserializable<RecordMonthlyResponse> {
    override fun deserialize(reader: Reader): RecordMonthlyResponse? {
        val type = object : TypeToken<RecordMonthlyResponse>(){}.type
        return gson.fromJson<RecordMonthlyResponse>(reader, type)
    }
}
