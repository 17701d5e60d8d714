/*
 * Parses a place-order response body through the injected Gson; the nullable return admits Gson's
 * null result for an empty body.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class PlaceOrderDeserializer(
        private val gson: Gson
) : ResponseDeserializable<PlaceOrderResponse> {
    override fun deserialize(reader: Reader): PlaceOrderResponse? {
        return gson.fromJson(reader, PlaceOrderTypeToken().type)
    }
}
