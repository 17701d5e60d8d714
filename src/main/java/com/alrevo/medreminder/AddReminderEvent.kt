/*
 * Immutable event value that wraps one ReminderRequest.
 */
package com.alrevo.medreminder

import com.alrevo.medreminder.model.ReminderRequest

data class AddReminderEvent(val reminderRequest: ReminderRequest)
