/*
 * Bundles reminder-and-record responses with a separate list of other records, so both travel as
 * one value.
 */
package com.alrevo.medreminder

import com.alrevo.medreminder.model.Record
import com.alrevo.medreminder.model.ReminderAndRecordResponse

data class ReminderAndRecordEvent(
    val reminderAndRecordList: List<ReminderAndRecordResponse>,
    val otherRecordList: List<Record>
)
