/*
 * Fetches vehicles from repo and returns that list response without transformation.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.ListResponse
import com.melbefen.mobile.data.VehicleDto

suspend fun AppViewModel.loadVehicles(): ListResponse<VehicleDto> = repo.vehicles()
