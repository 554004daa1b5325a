package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/** Autista: anagrafica, scadenze, documenti e rapporto di lavoro. */
@Serializable
data class DriverDto(
    val id: String,
    val firstName: String = "",
    val lastName: String = "",
    val status: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val primaryVehicleId: String? = null,
    val dateOfBirth: String? = null,
    val placeOfBirth: String? = null,
    @Serializable(with = NullableAddressSerializer::class)
    val address: AddressLite? = null,
    val drivingLicenseNumber: String? = null,
    val drivingLicenseExpiresAt: String? = null,
    val cqcNumber: String? = null,
    val cqcExpiresAt: String? = null,
    val adrExpiresAt: String? = null,
    val medicalExamExpiresAt: String? = null,
    val tachoCardNumber: String? = null,
    val tachoCardExpiresAt: String? = null,
    val idDocumentType: String? = null,
    val idDocumentNumber: String? = null,
    val idDocumentExpiresAt: String? = null,
    val contractType: String? = null,
    val hireDate: String? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val hourlyCost: Double? = null,
    val isAlsoEmployee: Boolean? = null,
    val notes: String? = null,
    val lastTachoDownload: String? = null,
) {
    /** Nome e cognome; "—" se entrambi vuoti. */
    val fullName: String
        get() = listOfNotNull(firstName.takeIf { it.isNotBlank() }, lastName.takeIf { it.isNotBlank() })
            .joinToString(" ").ifBlank { "—" }
}
