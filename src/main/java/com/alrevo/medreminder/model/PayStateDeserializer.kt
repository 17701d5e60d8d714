/*
 * Parses a pay-state JSON body into a PayStateResponse with the supplied Gson, reading directly
 * from the response stream.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class PayStateDeserializer(private val gson: Gson) : ResponseDeserializable<PayStateResponse> {
    override fun deserialize(reader: Reader): PayStateResponse {
        // Gson throws on malformed JSON.
        return gson.fromJson(reader, PayStateTypeToken().type)
    }
}
