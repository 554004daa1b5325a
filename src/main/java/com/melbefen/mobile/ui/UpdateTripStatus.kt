package com.melbefen.mobile.ui

import com.melbefen.mobile.AppViewModel

/** Avvia il cambio di stato del viaggio. */
internal suspend fun updateTripStatus(vm: AppViewModel, tripId: String, newStatus: String) {
    // newStatus is forwarded as given, with no check against known statuses.
    vm.setTripStatus(tripId, newStatus)
}
