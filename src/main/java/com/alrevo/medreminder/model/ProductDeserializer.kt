/*
 * Parses a single-product JSON body into a ShopProductResponse with the supplied Gson, reading
 * from the response stream.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

/**
 * The Gson instance is injected.
 */
class ProductDeserializer(private val gson: Gson) : ResponseDeserializable<ShopProductResponse> {
    override fun deserialize(reader: Reader): ShopProductResponse {
        return gson.fromJson(reader, ProductTypeToken().type)
    }
}
