/*
 * Five plain integer counters shared by both stats responses; nothing is validated or totalled
 * here.
 */
package com.alrevo.medreminder.model

data class RecordStats(
    val extra: Int,
    val missing: Int,
    val ontime: Int,
    val normal: Int,
    val surpass: Int,
)
