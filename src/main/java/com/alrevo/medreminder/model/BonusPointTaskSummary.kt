/*
 * Per-task points summary: a name, an Int point value, and Int got and total counts.
 */
package com.alrevo.medreminder.model

data class BonusPointTaskSummary(
    val name: String,
    val point: Int,
    val got: Int,
    val total: Int
)
