/*
 * Holds health readings for one user and date, where every reading defaults to null and can be set
 * later.
 */
package com.alrevo.medreminder.model

data class DayHealthRequest(
    val userId: String,
    val date: String,
    var sp: Int? = null,
    var dp: Int? = null,
    var heartRate: Int? = null,
    var weight: Float? = null,
    var temperature: Float? = null,
    var mood: Int? = null,
    var symptom: String? = null
)
