/*
 * Parses a Fuel response body into a RecordStatsYearAndMonthResponse with the injected Gson, using
 * an anonymous TypeToken subclass to give fromJson the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class RecordStatsYearAndMonthDeserializer(private val gson: Gson): ResponseDeserializable<RecordStatsYearAndMonthResponse> {
    override fun deserialize(reader: Reader): RecordStatsYearAndMonthResponse? {
        val type = object : TypeToken<RecordStatsYearAndMonthResponse>(){}.type
        return gson.fromJson<RecordStatsYearAndMonthResponse>(reader, type)
    }
}
