/*
 * Pairs a time string with a therapy string, and neither may be null.
 */
package com.alrevo.medreminder.model

data class MissingRecord(
    val time: String,
    val therapy: String
)
