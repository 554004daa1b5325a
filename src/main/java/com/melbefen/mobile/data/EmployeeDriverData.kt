package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Dati autista di un dipendente.
 *
 * Tutti i campi sono facoltativi.
 */
@Serializable
data class EmployeeDriverData(
    val idDocumentType: String? = null,
    val idDocumentNumber: String? = null,
    val idDocumentIssuedBy: String? = null,
    val idDocumentIssuedAt: String? = null,
    val idDocumentExpiresAt: String? = null,
    val drivingLicenses: List<String> = emptyList(),
    val drivingLicenseNumber: String? = null,
    val drivingLicenseIssuedAt: String? = null,
    val drivingLicenseIssuedBy: String? = null,
    val drivingLicenseExpiresAt: String? = null,
    val cqcNumber: String? = null,
    val cqcExpiresAt: String? = null,
    val adrAuthorizations: List<String> = emptyList(),
    val adrExpiresAt: String? = null,
    val medicalExamLastAt: String? = null,
    val medicalExamExpiresAt: String? = null,
    val tachoCardNumber: String? = null,
    val tachoCardExpiresAt: String? = null
)
