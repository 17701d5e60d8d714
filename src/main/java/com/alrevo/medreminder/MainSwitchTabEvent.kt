/*
 * Immutable event value that carries a single integer tab.
 */
package com.alrevo.medreminder

data class MainSwitchTabEvent(val tab: Int)
