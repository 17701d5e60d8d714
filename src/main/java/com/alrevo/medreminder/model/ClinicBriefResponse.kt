/*
 * Response that passes code and message to BaseResponse and adds a research flag and an optional
 * project brief.
 */
package com.alrevo.medreminder.model

class ClinicBriefResponse(
    code: Int,
    message: String?,
    val isInClinicalResearch: Boolean,
    val clinicProject: ClinicProjectBrief?
) : BaseResponse(code, message)
