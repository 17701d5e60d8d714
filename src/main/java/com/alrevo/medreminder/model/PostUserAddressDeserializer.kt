/*
 * Lets Fuel parse a response body into BaseResponse with the given Gson, taking the target type
 * from PostUserAddressTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class PostUserAddressDeserializer(private val gson: Gson) : ResponseDeserializable<BaseResponse> {
    override fun deserialize(reader: Reader): BaseResponse? {
        return gson.fromJson(reader, PostUserAddressTypeToken().type)
    }

}
