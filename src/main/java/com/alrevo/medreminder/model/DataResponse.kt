package com.alrevo.medreminder.model

/**
 * A reply whose payload sits under the JSON key "data".
 */
class DataResponse<T>(code: Int, message: String?, val data: T?) : BaseResponse(code, message)
