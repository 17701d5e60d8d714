/*
 * Parses a response body into an EnquiryResponse for Fuel, passing the reader and
 * EnquiryTypeToken's type to the injected Gson.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class EnquiryDeserializer(private val gson: Gson)
    : ResponseDeserializable<EnquiryResponse> {
    override fun deserialize(reader: Reader): EnquiryResponse =
            gson.fromJson(reader, EnquiryTypeToken().type)
}
