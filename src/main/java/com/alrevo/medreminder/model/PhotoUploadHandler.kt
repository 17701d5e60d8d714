/*
 * Reacts to a photo upload reply for the given Repo.PhotoType: on code 0 it logs and hands the
 * returned URL to the callback; a different code or a failed request or parse calls nothing.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class PhotoUploadHandler(private val type: Repo.PhotoType,
                                  private val successCallback: (String) -> Unit) :
    (Request, Response, Result<UploadPhotoResponse, FuelError>) -> Unit {
    override fun invoke(req: Request, rep: com.github.kittinunf.fuel.core.Response, result: com.github.kittinunf.result.Result<UploadPhotoResponse, FuelError>) {
        // d is the parsed body, or null when the request or parsing failed.
        val (d, _) = result
        if (d?.code == 0) {
            println("upload ${type.name} success, url: ${d.url}")
            successCallback(d.url)
        }
    }

}
