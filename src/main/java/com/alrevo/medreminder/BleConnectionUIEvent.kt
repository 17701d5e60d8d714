/*
 * Carries a connection state, as a type separate from the change event.
 */
package com.alrevo.medreminder

data class BleConnectionUIEvent(val state: ConnectionState)
