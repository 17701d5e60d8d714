/*
 * Response carrying SystemMessage items; data is a var, so the whole list can be reassigned.
 */
package com.alrevo.medreminder.model

class SystemMessageResponse(
    code: Int,
    message: String?,
    var data: List<SystemMessage>
) : BaseResponse(code, message)
