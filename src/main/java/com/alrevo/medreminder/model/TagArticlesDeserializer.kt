/*
 * Lets Fuel parse a reply listing articles into ArticleListResponse with the supplied Gson;
 * TagArticlesTypeToken gives the target type.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

import java.io.Reader

class TagArticlesDeserializer(private val gson: Gson) : ResponseDeserializable<ArticleListResponse> {
    override fun deserialize(reader: Reader): ArticleListResponse {
        return gson.fromJson(reader, TagArticlesTypeToken().type)
    }
}
