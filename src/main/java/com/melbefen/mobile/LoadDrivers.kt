/*
 * Suspends until repo returns the drivers list response, passed through as is.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.DriverDto
import com.melbefen.mobile.data.ListResponse

suspend fun AppViewModel.loadDrivers(): ListResponse<DriverDto> = repo.drivers()
