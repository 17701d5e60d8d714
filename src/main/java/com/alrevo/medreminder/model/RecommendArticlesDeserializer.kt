/*
 * Parses a Fuel response body into an ArticleListResponse with the injected Gson, using an
 * anonymous TypeToken subclass to give fromJson the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.Reader

class RecommendArticlesDeserializer(private val gson: Gson) : ResponseDeserializable<ArticleListResponse> {
    override fun deserialize(reader: Reader): ArticleListResponse? {
        val type = object: TypeToken<ArticleListResponse>(){}.type
        return gson.fromJson<ArticleListResponse>(reader, type)
    }
}
