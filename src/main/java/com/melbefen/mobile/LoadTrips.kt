/*
 * Suspends to load trips from repo, returning its list response directly.
 */
package com.melbefen.mobile

import com.melbefen.mobile.data.ListResponse
import com.melbefen.mobile.data.TripDto

suspend fun AppViewModel.loadTrips(): ListResponse<TripDto> = repo.trips()
