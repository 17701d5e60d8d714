/*
 * Lets Fuel parse a response body into PreWxPayResponse with the given Gson, using WxPayTypeToken
 * for the type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class WxPayDeserializer(private val gson: Gson) : ResponseDeserializable<PreWxPayResponse> {
    override fun deserialize(reader: Reader): PreWxPayResponse? {
        return gson.fromJson(reader, WxPayTypeToken().type)
    }

}
