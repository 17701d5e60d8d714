/*
 * Routes a reply listing a tag's articles. Code 0 passes the articles to successCallback.
 * Otherwise only Repo.handleErrorResponse runs, because this callback takes no error callback to
 * notify the caller.
 */
package com.alrevo.medreminder.model

import android.app.Activity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class TagArticlesCallback(
    private val successCallback: (articles: List<Article>) -> Unit,
    private val context: Activity,
) : (Request, Response, Result<ArticleListResponse, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<ArticleListResponse, FuelError>) {

        // Null here means the request failed, so the status code of the response is reported
        // instead of a body code.
        val (articleListResponse) = result
        if (articleListResponse?.code == 0) {
            successCallback(articleListResponse.articles)
        } else {
            Repo.handleErrorResponse(context, articleListResponse?.code ?: response.statusCode, articleListResponse?.message)
        }
    }
}
