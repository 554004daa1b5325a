/*
 * Serializable alert payload; missing fields decode as null, and balanceAfter uses
 * FlexDoubleSerializer.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class LowTankAlert(
    val tankName: String? = null,
    @Serializable(with = FlexDoubleSerializer::class) val balanceAfter: Double? = null
)
