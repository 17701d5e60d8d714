package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class HealthResponseDeserializer(private val gson: Gson) : ResponseDeserializable<BaseResponse> {
    /**
     * The subclass captures BaseResponse as a concrete Type for Gson to deserialize into.
     */
    private class Token : TypeToken<BaseResponse>()

    override fun deserialize(reader: Reader): BaseResponse {
        /**
         * Gson may return null for an empty body, although the declared type is non-null.
         */
        return gson.fromJson(reader, Token().type)
    }
}
