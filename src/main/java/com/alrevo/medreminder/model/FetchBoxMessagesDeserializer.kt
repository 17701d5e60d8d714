/*
 * Reads a box message body into a BoxMessageResponse with the injected Gson, taking the type from
 * FetchBoxMessagesTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class FetchBoxMessagesDeserializer(private val gson: Gson) :
        ResponseDeserializable<BoxMessageResponse> {
    override fun deserialize(reader: Reader): BoxMessageResponse? {
        return gson.fromJson(
                reader,
                FetchBoxMessagesTypeToken().type
        )
    }
}
