package com.alrevo.medreminder.model

/**
 * The reply every endpoint wraps its data in: code 0 is success, otherwise message says why.
 */
open class BaseResponse(val code: Int, val message: String?)
