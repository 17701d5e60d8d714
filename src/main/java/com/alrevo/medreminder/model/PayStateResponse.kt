/*
 * Response body that adds an integer state to BaseResponse's code and message.
 */
package com.alrevo.medreminder.model

class PayStateResponse(code: Int, message: String?, val state: Int) : BaseResponse(code, message)
