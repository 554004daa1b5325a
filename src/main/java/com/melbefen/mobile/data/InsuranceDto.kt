/*
 * Describes one insurance record decoded by kotlinx.serialization; only id must be present, and
 * missing fields become null.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class InsuranceDto(
    val id: String,
    val insuranceType: String? = null,
    val company: String? = null,
    val policyNumber: String? = null,
    val expiresAt: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val premiumAmount: Double? = null,
)
