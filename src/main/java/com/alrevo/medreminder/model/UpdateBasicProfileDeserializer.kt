/*
 * Parses a basic-profile update reply from JSON into a BaseResponse, using the given Gson and
 * UpdateBasicProfileResponseType's type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class UpdateBasicProfileDeserializer(val gson: Gson): ResponseDeserializable<BaseResponse> {

    override fun deserialize(reader: Reader): BaseResponse
            = gson.fromJson(reader, UpdateBasicProfileResponseType().type)

}
