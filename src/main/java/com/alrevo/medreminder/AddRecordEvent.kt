/*
 * Immutable event value that carries one reminder id.
 */
package com.alrevo.medreminder

data class AddRecordEvent(val remindId: Int)
