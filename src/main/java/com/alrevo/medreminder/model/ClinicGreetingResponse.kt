/*
 * Response that passes code and message to BaseResponse and adds greeting text with a list of
 * emphasis strings.
 */
package com.alrevo.medreminder.model

class ClinicGreetingResponse(
    code: Int,
    message: String?,
    val text: String,
    val emphasis: List<String>
) : BaseResponse(code, message)
