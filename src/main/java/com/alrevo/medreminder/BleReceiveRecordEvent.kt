/*
 * Carries the timestamp that parseBleTimestamp took from a dose notification.
 */
package com.alrevo.medreminder

data class BleReceiveRecordEvent(val record: Long)
