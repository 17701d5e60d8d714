/*
 * Lets Fuel parse the reply to a diary add or update into BaseResponse with the supplied Gson;
 * AddOrUpdateDiaryTypeToken gives the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

class AddOrUpdateDiaryDeserializer(private val gson: Gson) : ResponseDeserializable<BaseResponse> {
    override fun deserialize(reader: Reader): BaseResponse {
        return gson.fromJson(reader, AddOrUpdateDiaryTypeToken().type)
    }
}
