/*
 * Decodes a list of movements, which defaults to empty when the field is absent.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

@Serializable
data class WarehouseMovementsResponse(
    val movements: List<WarehouseMovementDto> = emptyList()
)
