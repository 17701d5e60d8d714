/*
 * Routes a banner article fetch result: a parsed body with code 0 passes its article list to the
 * callback, and otherwise the activity and error details go to Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class FetchBannerArticlesHandler(private val callback: (List<Article>) -> Unit,
                                          private val context: Activity) :
        (Request, Response, Result<ArticleListResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<ArticleListResponse, FuelError>) {
        val (articleList, _) = result
        if(articleList != null && articleList.code == 0) {
            callback(articleList.articles)
        } else {
            // With no parsed body the code falls back to the HTTP status, and the message is null;
            // a body with a nonzero code supplies both.
            Repo.handleErrorResponse(context, articleList?.code ?: response.statusCode, articleList?.message)
        }
    }
}
