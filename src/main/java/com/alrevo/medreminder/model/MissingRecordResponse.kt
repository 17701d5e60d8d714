/*
 * Adds a non-null list of MissingRecord entries to BaseResponse's code and message.
 */
package com.alrevo.medreminder.model

class MissingRecordResponse(
    code: Int,
    message: String?,
    val missings: List<MissingRecord>
) : BaseResponse(code, message)
