/*
 * Upload reply that adds a single url to BaseResponse's code and message.
 */
package com.alrevo.medreminder.model

class UploadPhotoResponse(code: Int, message: String?, val url: String) : BaseResponse(code, message)
