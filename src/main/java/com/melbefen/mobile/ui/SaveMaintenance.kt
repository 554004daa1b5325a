package com.melbefen.mobile.ui

import com.melbefen.mobile.AppViewModel
import com.melbefen.mobile.data.MaintenanceLogDto

import kotlinx.serialization.json.JsonObject

// Senza log esistente crea una nuova manutenzione, altrimenti aggiorna quella.
suspend fun saveMaintenance(log: MaintenanceLogDto?, vm: AppViewModel, vehicleId: String, payload: JsonObject) {
    // A null log means a new entry; otherwise log.id picks the record to overwrite.
    if (log == null) vm.addMaintenance(vehicleId, payload) else vm.updateMaintenance(vehicleId, log.id, payload)
}
