/*
 * Describes a device's push token, push type, channel and hardware and OS details; userId is kept
 * outside the constructor.
 */
package com.alrevo.medreminder.model

data class UserPhoneRequest(
        val pushToken: String,
        val pushType: String,
        val channel: String,
        val brand: String,
        val manufacturer: String,
        val model: String,
        val os: String,
        val version: String
) {
    /**
     * Declared in the body, so it is left out of the generated equals, hashCode, toString and
     * copy, and must be set after construction.
     */
    var userId: String? = null
}
