/*
 * Profile reply that passes code and message to BaseResponse; every profile field is nullable.
 */
package com.alrevo.medreminder.model

class BasicProfileResponse(code: Int, message: String?,
    val phone: String?,
    val isPatient: Boolean?,
    val name: String?,
    val gender: Int?,
    val height: Int?,
    val birthday: String?
): BaseResponse(code, message)
