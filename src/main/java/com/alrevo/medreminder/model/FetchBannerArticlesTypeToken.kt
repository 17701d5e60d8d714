package com.alrevo.medreminder.model

import com.google.gson.reflect.TypeToken

/**
 * Supplies the reflected ArticleListResponse type that the banner deserializer hands Gson.
 */
class FetchBannerArticlesTypeToken: TypeToken<ArticleListResponse>() { }
