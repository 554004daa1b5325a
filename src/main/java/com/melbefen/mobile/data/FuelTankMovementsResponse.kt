/*
 * Decodes a movements reply; a missing report becomes null and missing movements an empty list.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class FuelTankMovementsResponse(
    val report: FuelTankReport? = null,
    val movements: List<FuelTankMovementDto> = emptyList()
)
