/*
 * Article list reply that hands code and message to BaseResponse.
 */
package com.alrevo.medreminder.model

class ArticleListResponse(code: Int, message: String?, val articles: List<Article>): BaseResponse(code, message)
