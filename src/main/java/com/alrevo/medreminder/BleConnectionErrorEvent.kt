/*
 * Carries the raw GATT status of a failed connection change.
 */
package com.alrevo.medreminder

data class BleConnectionErrorEvent(val status: Int)
