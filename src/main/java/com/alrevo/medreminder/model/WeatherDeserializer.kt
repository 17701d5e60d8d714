/*
 * Lets Fuel parse a weather reply into WeatherResponse with the supplied Gson; WeatherTypeToken
 * gives the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

class WeatherDeserializer(private val gson: Gson) : ResponseDeserializable<WeatherResponse> {
    override fun deserialize(reader: Reader): WeatherResponse {
        return gson.fromJson(reader, WeatherTypeToken().type)
    }
}
