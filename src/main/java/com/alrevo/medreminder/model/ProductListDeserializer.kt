/*
 * Parses a product-list JSON body into a ShopProductsResponse with the supplied Gson, reading
 * directly from the response stream.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class ProductListDeserializer(private val gson: Gson) : ResponseDeserializable<ShopProductsResponse> {
    override fun deserialize(reader: Reader): ShopProductsResponse {
        return gson.fromJson(reader, ProductListTypeToken().type)
    }
}
