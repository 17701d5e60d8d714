/*
 * Holds one medicine's leaflet text, with one string per section from dosage to storage, plus a
 * boolean flag for external use.
 */
package com.alrevo.medreminder.model

/**
 * As a data class, equality and hashing compare every field listed here.
 */
data class MedicineInstruction(
    val approvalNumber: String,
    val genericName: String,
    val manufacturer: String,
    val ingredient: String,
    val description: String,
    val indication: String,
    val applicationAndDosage: String,
    val adverseReaction: String,
    val contraindication: String,
    val precaution: String,
    val pregancy: String,
    val children: String,
    val elder: String,
    val overdose: String,
    val interaction: String,
    val pharmacoAction: String,
    val pharmacokinetics: String,
    val storage: String,
    val validity: String,
    val standard: String,
    val prescription: String,
    val medicalInsurance: String,
    val dosageForm: String,
    val isExternalUse: Boolean
)
