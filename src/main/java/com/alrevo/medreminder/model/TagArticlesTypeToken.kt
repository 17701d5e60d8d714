package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

/**
 * Captures ArticleListResponse as a Gson type for TagArticlesDeserializer.
 */
class TagArticlesTypeToken : TypeToken<ArticleListResponse>() {}
