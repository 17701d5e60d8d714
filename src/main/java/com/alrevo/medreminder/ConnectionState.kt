/*
 * Three stages of a connection, from disconnected through connecting to connected.
 */
package com.alrevo.medreminder

enum class ConnectionState {
    STATE_DISCONNECTED,
    STATE_CONNECTING,
    STATE_CONNECTED
}
