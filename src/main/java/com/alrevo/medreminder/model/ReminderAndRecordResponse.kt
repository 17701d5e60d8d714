/*
 * Pairs a reminder with its optional dose record. It turns the "H:mm" or "HH:mm" time into
 * numbers, or into a box-ready map built from the first therapy.
 */
package com.alrevo.medreminder.model

data class ReminderAndRecordResponse(
    val ordinal: Int,
    val time: String,
    val therapy: List<Therapy>,
    val ways: List<Int>,
    val interval: Int,
    val next: Int,
    val phone: String?,
    val record: Record?,
) {
    fun reminderTimeToPair(): Pair<Int, Int> {
        // "8:05" yields 8 to 5. Fewer than two parts fails destructuring, and non-digits make
        // toInt throw.
        val (hour, minute) = time.split(":")
        return hour.toInt() to minute.toInt()
    }

    fun toBoxReminder(): Map<String, String> {
        // Any length other than 5 gets one leading zero, so "8:05" becomes "08:05".
        val paddedTime = if (time.length == 5) {
            time
        } else {
            "0$time"
        }
        // Only therapy[0] is read; an empty therapy list throws here.
        return mapOf(
            "time" to paddedTime,
            "drug" to therapy[0].medicine,
            "dose" to therapy[0].doseStr,
            "unit" to therapy[0].unit
        )
    }
}
