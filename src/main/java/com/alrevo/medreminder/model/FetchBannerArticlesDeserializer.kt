/*
 * Reads a banner article list body into an ArticleListResponse through the injected Gson, using
 * FetchBannerArticlesTypeToken for the type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import java.io.Reader

class FetchBannerArticlesDeserializer(private val gson: Gson) :
        ResponseDeserializable<ArticleListResponse> {
    override fun deserialize(reader: Reader): ArticleListResponse? {
        return gson.fromJson(
                reader,
                FetchBannerArticlesTypeToken().type
        )
    }
}
