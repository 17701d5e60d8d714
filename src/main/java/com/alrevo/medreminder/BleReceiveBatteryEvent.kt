/*
 * Carries the battery byte that BleService read from the box.
 */
package com.alrevo.medreminder

data class BleReceiveBatteryEvent(val battery: Int)
