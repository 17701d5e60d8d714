/*
 * Immutable settings value whose remindNum defaults to 0 when omitted.
 */
package com.alrevo.medreminder

data class MedBoxSetting(val mode: Int, val sound: Int, val vibration: Boolean, val flashLight: Boolean, val remindNum: Int = 0)
