package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject

class CrmRepository {

    suspend fun deleteClient(id: String) {
        call { getApi().deleteClient(id) }
    }

    suspend fun createVehicle(payload: JsonObject): String? {
        val response = call { getApi().createVehicle(payload) }

        // Null when the response body carries no id; unlike patchVehicle, there is no requested id
        // to fall back on.
        return extractId(response.body())
    }

    // Falls back to the requested id when the server response carries none.
    suspend fun patchVehicle(id: String, payload: JsonObject): String {
        val response = call { getApi().patchVehicle(id, payload) }
        return extractId(response.body()) ?: id
    }

    suspend fun deleteVehicle(id: String) {
        call { getApi().deleteVehicle(id) }
    }

    /**
     * A missing body yields a default-constructed bundle, so callers never receive null.
     */
    suspend fun vehicleBundle(id: String): VehicleBundleResponse =
        call { getApi().vehicleBundle(id) }.body() ?: VehicleBundleResponse()

    suspend fun addMaintenance(vehicleId: String, payload: JsonObject) {
        call { getApi().createMaintenance(vehicleId, payload) }
    }

    suspend fun updateMaintenance(vehicleId: String, logId: String, payload: JsonObject) {
        call { getApi().patchMaintenance(vehicleId, logId, payload) }
    }

    suspend fun deleteMaintenance(vehicleId: String, logId: String) {
        call { getApi().deleteMaintenance(vehicleId, logId) }
    }

}
