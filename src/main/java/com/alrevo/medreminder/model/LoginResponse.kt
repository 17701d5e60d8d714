/*
 * Login reply. Code and message go to BaseResponse, and portrait, phone and clinicProject may be
 * null.
 */
package com.alrevo.medreminder.model

class LoginResponse(
        code: Int,
        message: String?,
        val userid: String,
        val nickname: String,
        val portrait: String?,
        val phone: String?,
        val sms: Int,
        val boxes: List<String>,
        val clinicProject: ClinicProjectBrief?
) : BaseResponse(code, message)
