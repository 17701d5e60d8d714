package com.alrevo.medreminder.model

/**
 * Colours are stored as signed Int values, so they appear negative here.
 */
const val COLOR_GREY = -6250336

const val COLOR_RED = -365974

const val COLOR_BLUE = -15041537

const val COLOR_GREEN = -16725933
