/*
 * Parses a password-reset reply from JSON into a BaseResponse, using the given Gson and
 * ResetPwdResponseType's type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class ResetPwdDeserializer(val gson: Gson): ResponseDeserializable<BaseResponse> {

    override fun deserialize(reader: Reader): BaseResponse
            = gson.fromJson(reader, ResetPwdResponseType().type)

}
