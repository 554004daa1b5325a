/*
 * Decodes a fuel fill result; absent fields give success false and a null balanceAfter.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelFillResponse(
    val success: Boolean = false,
    @Serializable(with = FlexDoubleSerializer::class)
    val balanceAfter: Double? = null,
)
