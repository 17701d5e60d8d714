package com.alrevo.medreminder

import com.alrevo.medreminder.model.Record

/**
 * Asks for one of today's records to be deleted.
 */
data class DeleteRecordEvent(val record: Record)
