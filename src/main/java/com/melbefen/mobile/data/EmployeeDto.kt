/*
 * Holds one employee record decoded with kotlinx.serialization and derives two display values from
 * it: a joined name and a tax code that is null when blank.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input; address and hourlyCost are decoded by their
 * own serializers.
 */
@Serializable
data class EmployeeDto(
    val id: String,
    val matricola: String? = null,
    val firstName: String = "",
    val lastName: String = "",
    val taxCodeEncrypted: String? = null,
    val dateOfBirth: String? = null,
    val placeOfBirth: String? = null,
    val nationality: String? = null,
    val phone: String? = null,
    val email: String? = null,
    @Serializable(with = NullableAddressSerializer::class)
    val address: AddressLite? = null,
    val roleType: String = "office",
    val qualification: String? = null,
    val branchOffice: String? = null,
    val contractType: String? = null,
    val hireDate: String? = null,
    val terminationDate: String? = null,
    @Serializable(with = FlexDoubleSerializer::class)
    val hourlyCost: Double? = null,
    val laborCostPeriod: String? = null,
    val status: String = "active",
    val isAlsoDriver: Boolean = false,
    val driverId: String? = null,
    val notes: String? = null,
    val driverData: EmployeeDriverData? = null,
) {
    /**
     * Blank parts are dropped before joining, so first "Anna" and last " " gives "Anna", and both
     * blank gives "—".
     */
    val fullName: String
        get() = listOfNotNull(firstName.takeIf { it.isNotBlank() }, lastName.takeIf { it.isNotBlank() })
            .joinToString(" ").ifBlank { "—" }

    /**
     * Returns the stored encrypted text unchanged, turning null or blank into null.
     */
    val taxCode: String? get() = taxCodeEncrypted?.takeIf { it.isNotBlank() }
}
