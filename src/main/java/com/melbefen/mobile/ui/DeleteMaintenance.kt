package com.melbefen.mobile.ui

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.MaintenanceLogDto

// Elimina la manutenzione indicata del mezzo.
suspend fun deleteMaintenance(vm: AppViewModel, vehicleId: String, log: MaintenanceLogDto) {
    // Only log.id is passed on; other log fields are ignored.
    vm.deleteMaintenance(vehicleId, log.id)
}
