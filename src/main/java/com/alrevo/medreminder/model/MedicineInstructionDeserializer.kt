/*
 * Parses a Fuel response body into a MedicineInstructionResponse with the injected Gson, using an
 * anonymous TypeToken subclass to give fromJson the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class MedicineInstructionDeserializer(private val gson: Gson): ResponseDeserializable<MedicineInstructionResponse> {
    override fun deserialize(reader: Reader): MedicineInstructionResponse? {
        val type = object : TypeToken<MedicineInstructionResponse>(){}.type
        return gson.fromJson<MedicineInstructionResponse>(reader, type)
    }
}
