/*
 * Decodes a fuel log save result; absent fields mean unsuccessful, no id and no alert.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelLogSaveResponse(
    val success: Boolean = false,
    val id: String? = null,
    val lowTankAlert: LowTankAlert? = null,
)
