/*
 * Reacts to a medicine photo upload reply: on code 0 it logs the URL and passes it, with the first
 * suggestion, to the callback; any other code, or a failed request or parse, calls nothing.
 */
package com.alrevo.medreminder.model

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class MedicinePhotoUploadHandler(private val successCallback: (String, String?) -> Unit) :
    (Request, Response, Result<UploadMedicinePhotoResponse, FuelError>) -> Unit {
    override fun invoke(req: Request, rep: com.github.kittinunf.fuel.core.Response, result: com.github.kittinunf.result.Result<UploadMedicinePhotoResponse, FuelError>) {
        val (d, _) = result
        if (d?.code == 0) {
            println("upload medicine photo success, url: ${d.url}")
            // firstOrNull yields null when suggestions is empty, hence the nullable second
            // parameter.
            successCallback(d.url, d.suggestions.firstOrNull())
        }
    }

}
