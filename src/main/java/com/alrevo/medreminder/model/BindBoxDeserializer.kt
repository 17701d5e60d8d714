/*
 * Parses a reply body with the given Gson into a BaseResponse, so Fuel can hand a typed result to
 * its callback.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class BindBoxDeserializer(private val gson: Gson) : ResponseDeserializable<BaseResponse> {

  override fun deserialize(reader: Reader): BaseResponse? =
    gson.fromJson(
      reader,
      object : TypeToken<BaseResponse>() {}.type
    )
}
