package com.melbefen.mobile.ui

import com.melbefen.mobile.AppViewModel

/** Cancella il viaggio e chiude la schermata. */
internal suspend fun deleteTripAndClose(vm: AppViewModel, tripId: String, onClose: () -> Unit) {
    vm.deleteTrip(tripId)
    // Runs only after deleteTrip returns, so an exception keeps the screen open.
    onClose()
}
