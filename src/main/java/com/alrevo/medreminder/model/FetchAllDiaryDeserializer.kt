/*
 * Parses a diary response body from a Reader with the injected Gson, taking the target type from
 * FetchAllDiaryTypeToken.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class FetchAllDiaryDeserializer(private val gson: Gson) :
        ResponseDeserializable<DiaryAllResponse> {
    override fun deserialize(reader: Reader): DiaryAllResponse? {
        return gson.fromJson(
                reader,
                FetchAllDiaryTypeToken().type
        )
    }
}
