/*
 * Parses the JSON reply of a medicine photo upload into UploadMedicinePhotoResponse with the given
 * Gson; the private Token subclass captures that type for fromJson.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class MedicinePhotoUploadDeserializer(private val gson: Gson) : ResponseDeserializable<UploadMedicinePhotoResponse> {
    private class Token : TypeToken<UploadMedicinePhotoResponse>()

    override fun deserialize(reader: Reader): UploadMedicinePhotoResponse {
        return gson.fromJson(reader, Token().type)
    }
}
