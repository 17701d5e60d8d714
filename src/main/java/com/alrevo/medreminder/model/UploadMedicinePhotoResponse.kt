/*
 * Reply to a medicine photo upload, carrying a url and a list of suggestion strings.
 */
package com.alrevo.medreminder.model

class UploadMedicinePhotoResponse(code: Int, message: String?, val url: String, val suggestions: List<String>) : BaseResponse(code, message)
