package com.alrevo.medreminder.model

/**
 * The reply of the Retrofit calls (util/ApiService): error 0 is success, otherwise message says why.
 */
class ResponseSimple(val error: Int, val message: String)
