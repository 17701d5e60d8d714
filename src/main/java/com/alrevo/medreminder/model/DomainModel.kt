package com.alrevo.medreminder.model

/**
 * Colours as ARGB Int values.
 */
const val COLOR_GREY = 0xFFA0A0A0.toInt()

const val COLOR_RED = 0xFFFA6A6A.toInt()

const val COLOR_BLUE = 0xFF1A7BFF.toInt()

const val COLOR_GREEN = 0xFF00C853.toInt()
