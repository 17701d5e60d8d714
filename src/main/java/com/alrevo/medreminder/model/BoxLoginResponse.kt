/*
 * Login reply whose nullable fields are portrait, phone, clinicalGroup and clinicProject; of
 * these, only clinicalGroup has a default, null.
 */
package com.alrevo.medreminder.model

class BoxLoginResponse(
    code: Int,
    message: String?,
    val userid: String,
    val nickname: String,
    val portrait: String?,
    val phone: String?,
    val sms: Int,
    val isFirstLogin: Boolean,
    val boxes: List<String>,
    val clinicalGroup: String? = null,
    val clinicProject: ClinicProjectBrief?
): BaseResponse(code, message)
