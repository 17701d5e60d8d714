/*
 * Stand-in for the ThinkGear heart metrics (com.obrozo.thinkgear), which no registry serves. The
 * heart risk is graded from the spread of the RR intervals (their standard deviation, SDNN): a
 * wide spread is a healthy heart. 1 low risk (SDNN 50 ms or more), 2 medium (30 to 50), 3 high.
 */
package com.obrozo.thinkgear

import kotlin.math.sqrt

object ObroZoHeartMeters {
    @JvmStatic
    fun calculateHeartRiskAware(rrIntervals: Array<Int>): Int {
        val mean = rrIntervals.average()
        val sdnn = sqrt(rrIntervals.sumOf { (it - mean) * (it - mean) } / rrIntervals.size)
        return when {
            sdnn >= 50 -> 1
            sdnn >= 30 -> 2
            else -> 3
        }
    }
}
