/*
 * Parses a product-detail JSON body into a ShopProductDetailResponse with the supplied Gson,
 * reading directly from the response stream.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class ProductDetailDeserializer(private val gson: Gson) : ResponseDeserializable<ShopProductDetailResponse> {
    override fun deserialize(reader: Reader): ShopProductDetailResponse {
        return gson.fromJson(reader, ProductDetailTypeToken().type)
    }
}
