/*
 * Parses a remove-reminder reply from JSON into a BaseResponse, using the given Gson and
 * RemoveReminderResponseType's type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class RemoveReminderDeserializer(val gson: Gson): ResponseDeserializable<BaseResponse> {

    override fun deserialize(reader: Reader): BaseResponse
            = gson.fromJson(reader, RemoveReminderResponseType().type)

}
