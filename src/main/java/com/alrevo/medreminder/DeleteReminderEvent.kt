/*
 * Carries the id of a reminder to delete as an event value.
 */
package com.alrevo.medreminder

data class DeleteReminderEvent(val id: Int)
