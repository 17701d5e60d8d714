/*
 * Parses a reminder request's JSON reply into BaseResponse with the given Gson, using the private
 * Token subclass to supply that type to fromJson.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class ReminderResponseDeserializer(private val gson: Gson) : ResponseDeserializable<BaseResponse> {
    private class Token : TypeToken<BaseResponse>()

    override fun deserialize(reader: Reader): BaseResponse {
        return gson.fromJson(reader, Token().type)
    }
}
