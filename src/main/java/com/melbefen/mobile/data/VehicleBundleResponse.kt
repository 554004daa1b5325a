/*
 * Groups five lists that arrive together in one serialized payload.
 */
package com.melbefen.mobile.data

import kotlinx.serialization.Serializable

/**
 * Each default lets a missing key decode as an empty list rather than raising an error.
 */
@Serializable
data class VehicleBundleResponse(
    val maintenanceLogs: List<MaintenanceLogDto> = emptyList(),
    val insurances: List<InsuranceDto> = emptyList(),
    val equipments: List<EquipmentDto> = emptyList(),
    val cashMovements: List<VehicleCashDto> = emptyList(),
    val workshops: List<WorkshopOption> = emptyList(),
)
