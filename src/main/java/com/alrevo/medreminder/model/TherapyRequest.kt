/*
 * Mutable request body for a therapy; barcode defaults to null when omitted.
 */
package com.alrevo.medreminder.model

data class TherapyRequest(
        var medicine: String,
        var dose: Double,
        var unit: String,
        var photo: String?,
        var barcode: String? = null
) {
    /**
     * Same formatting as in Therapy: 3.0 shows as "3".
     */
    val doseStr: String
        get() = if (dose > dose.toInt()) dose.toString() else dose.toInt().toString()
}
