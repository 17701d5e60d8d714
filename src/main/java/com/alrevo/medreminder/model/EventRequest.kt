/*
 * One event report. EventRepo turns every field into JSON with Gson for the post body.
 */
package com.alrevo.medreminder.model

data class EventRequest(
        val eventCode: Int,
        val version: String,
        val userId: String,
        val channel: String,
        val model: String,
        val brand: String,
        val manufacturer: String,
        val os: String,
        val other: String)
