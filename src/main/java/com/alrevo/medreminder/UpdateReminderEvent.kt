/*
 * Carries a reminder id together with a ReminderRequest as one value.
 */
package com.alrevo.medreminder

import com.alrevo.medreminder.model.ReminderRequest

data class UpdateReminderEvent(
    val reminderId: Int,
    val reminderRequest: ReminderRequest
)
