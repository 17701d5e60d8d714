/*
 * Posted by BleService each time its connection state changes.
 */
package com.alrevo.medreminder

data class BleConnectionChangeEvent(val state: ConnectionState)
