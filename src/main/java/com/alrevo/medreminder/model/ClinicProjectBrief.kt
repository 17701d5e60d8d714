/*
 * Data class holding a clinic project's id and group, plus nullable doctor and hospital details.
 */
package com.alrevo.medreminder.model

data class ClinicProjectBrief (
    val clinicProjectId: String,
    val clinicProjectGroup: String,
    val doctorId: String?,
    val doctorName: String?,
    val hospitalName: String?
)
