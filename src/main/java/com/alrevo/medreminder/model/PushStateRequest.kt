/*
 * Push settings payload; userId starts null and can be set after construction.
 */
package com.alrevo.medreminder.model

data class PushStateRequest(
    val pushToken: String, val pushType: String, val push: Boolean, val music: Boolean
) {
    var userId: String? = null
}
