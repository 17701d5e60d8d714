/*
 * One points history entry: an Int point amount with cause and time strings.
 */
package com.alrevo.medreminder.model

data class BonusPointDetail(
    val point:Int,
    val cause: String,
    val time: String
)
