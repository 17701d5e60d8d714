/*
 * Record summarises one dose: an empty therapy list marks an extra dose; otherwise offset null
 * means missed, 0 on time, and any other value a shift in minutes. narrative maps each case to a
 * label and a colour.
 */
package com.alrevo.medreminder.model

import kotlin.math.abs

data class Record(
    val ordinal: Int, val time: String, val offset: Int?, val therapy: List<Therapy>
) {
    val narrative: Pair<String, Int> get() {
        if (therapy.isNotEmpty()) {
            when (offset) {
                null -> return "漏服" to COLOR_RED
                0 -> return "准点服药" to COLOR_GREEN
                else -> return if (offset > 0) "延后${offset}分钟服药" to COLOR_BLUE
                else "提前${abs(offset)}分钟服药" to COLOR_BLUE
            }
        }
        return "额外服药" to COLOR_GREY
    }

    /**
     * Matches the null branch of narrative; extra records never count as missing.
     */
    fun isMissingRecord(): Boolean {
        return therapy.isNotEmpty() && offset == null
    }
}
