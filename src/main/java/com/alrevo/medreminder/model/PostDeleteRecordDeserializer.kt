/*
 * Turns a delete-record response body into a BaseResponse with the injected Gson, using the type
 * held by PostDeleteRecordTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class PostDeleteRecordDeserializer(private val gson: Gson) : ResponseDeserializable<BaseResponse> {
    override fun deserialize(reader: Reader): BaseResponse
            = gson.fromJson(reader, PostDeleteRecordTypeToken().type)
}
