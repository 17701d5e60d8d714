/*
 * Value object holding one list position, compared by that position.
 */
package com.alrevo.medreminder

data class EditReminderEvent(val position: Int)
