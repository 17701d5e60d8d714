/*
 * Turns a register response body into a BaseResponse with the injected Gson, using the type held
 * by PostRegisterTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class PostRegisterDeserializer(private val gson: Gson) : ResponseDeserializable<BaseResponse> {
    override fun deserialize(reader: Reader): BaseResponse
            = gson.fromJson(reader, PostRegisterTypeToken().type)
}
