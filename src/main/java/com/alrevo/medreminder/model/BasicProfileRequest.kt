/*
 * Profile payload where only userId is required; every other field is a var defaulting to null.
 */
package com.alrevo.medreminder.model

data class BasicProfileRequest(
    val userId: String,
    var patient: Boolean?= null,
    var name: String? = null,
    var gender: Int? = null,
    var height: Int? = null,
    var birthday: String? = null
)
