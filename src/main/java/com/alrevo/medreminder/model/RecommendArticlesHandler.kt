/*
 * Handles the result of a recommended-articles request. A decoded body with code 0 hands its
 * articles list to the success callback; otherwise Repo.handleErrorResponse receives the activity,
 * a code and a message.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class RecommendArticlesHandler(private val successCallback: (List<Article>) -> Unit,
                                        private val context: Activity
) : (Request, Response, Result<ArticleListResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<ArticleListResponse, FuelError>) {
        val (articleResponse) = result
        if(articleResponse != null && articleResponse.code == 0) {
            articleResponse.articles.let { successCallback(it) }
        } else {
            // If no body was decoded, the HTTP status code and a null message are passed.
            Repo.handleErrorResponse(context, articleResponse?.code?: response.statusCode, articleResponse?.message)
        }
    }
}
