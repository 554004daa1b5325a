package com.melbefen.mobile.ui

import com.melbefen.mobile.AppViewModel

// Elimina il mezzo e chiudi la schermata.
suspend fun deleteVehicleAndClose(vm: AppViewModel, vehicleId: String, onClose: () -> Unit) {
    vm.deleteVehicle(vehicleId)
    // Reached only after deleteVehicle returns; if it throws, the screen stays open.
    onClose()
}
