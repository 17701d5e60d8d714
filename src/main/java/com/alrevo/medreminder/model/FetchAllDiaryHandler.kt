/*
 * Routes a diary fetch result: a parsed body with code 0 hands its diary map to the callback, and
 * anything else goes to Repo.handleErrorResponse.
 */
package com.alrevo.medreminder.model

import android.app.Activity
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class FetchAllDiaryHandler(private val callback: (Map<String, Diary>) -> Unit,
                                    private val context: Activity) :
        (Request, Response, Result<DiaryAllResponse, FuelError>) -> Unit {

    override fun invoke(request: Request, response: Response, result: Result<DiaryAllResponse, FuelError>) {
        // Only the success value is kept, and it is null when the request or parsing failed.
        val (diaryList, _) = result
        if(diaryList != null && diaryList.code == 0) {
            callback(diaryList.diary)
        } else {
            // A parsed body's own code is reported first; with no body the HTTP status is used, so
            // an unparsed 500 reports 500.
            Repo.handleErrorResponse(context, diaryList?.code ?: response.statusCode, diaryList?.message)
        }
    }
}
