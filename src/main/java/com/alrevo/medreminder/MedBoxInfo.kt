/*
 * Immutable value grouping a box's type, mac and deviceNum strings.
 */
package com.alrevo.medreminder

data class MedBoxInfo(val type: String, val mac: String, val deviceNum: String)
