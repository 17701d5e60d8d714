/*
 * Lets Fuel parse the reply for today into TodayResponse with the supplied Gson; TodayTypeToken
 * gives the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

class TodayDeserializer(private val gson: Gson) : ResponseDeserializable<TodayResponse> {
    override fun deserialize(reader: Reader): TodayResponse {
        return gson.fromJson(reader, TodayTypeToken().type)
    }
}
