/*
 * Holds one therapy's medicine, dose and optional photo, barcode and instruction flag, and formats
 * the dose as display text.
 */
package com.alrevo.medreminder.model

data class Therapy (
    val medicine: String,
    val dose: Double,
    val unit: String,
    val photo: String?,
    val barcode: String?,
    val instruction: Boolean?
) {
    /**
     * Whole doses drop the fraction: 2.0 gives "2" and 2.5 gives "2.5".
     */
    val doseStr: String
        get() = if (dose > dose.toInt()) dose.toString() else dose.toInt().toString()

    /**
     * No separator is added, so 2.5 with "mg" gives "2.5mg".
     */
    val doseAndUnitStr: String
        get() = doseStr + unit
}
