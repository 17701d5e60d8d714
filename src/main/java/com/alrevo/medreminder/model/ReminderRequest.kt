/*
 * Reminder payload with hour and minute as separate ints; therapy is a var and can be reassigned
 * after construction.
 */
package com.alrevo.medreminder.model

data class ReminderRequest(
    val hour: Int,
    val minute: Int,
    var therapy: List<Therapy>,
    val ways: List<Int>,
    val interval: Int,
    val phone: String?,
)
