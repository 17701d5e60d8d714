/*
 * Parses a photo upload's JSON reply into UploadPhotoResponse with the given Gson; the private
 * Token subclass captures that type for fromJson.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class PhotoUploadDeserializer(private val gson: Gson) : ResponseDeserializable<UploadPhotoResponse> {
    private class Token : TypeToken<UploadPhotoResponse>()

    override fun deserialize(reader: Reader): UploadPhotoResponse {
        return gson.fromJson(reader, Token().type)
    }
}
