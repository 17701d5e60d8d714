/*
 * Immutable value pairing an area with its send-out time, both strings.
 */
package com.alrevo.medreminder.model

data class Shipping(val area: String, val sendOutTime: String)
