package com.melbefen.mobile.data

class CrmRepository {

    suspend fun deleteCashMovement(id: String) {
        call { getApi().deleteCashMovement(id) }
    }

    /**
     * A null body or null tanks both yield an empty list, so callers cannot tell an empty reply
     * from having no tanks.
     */
    suspend fun fuelTanks(): List<FuelTankDto> = call { getApi().listFuelTanks() }.body()?.tanks ?: emptyList()
    suspend fun createFuelTank(payload: kotlinx.serialization.json.JsonObject) { call { getApi().createFuelTank(payload) } }
    suspend fun patchFuelTank(id: String, payload: kotlinx.serialization.json.JsonObject) { call { getApi().patchFuelTank(id, payload) } }
    suspend fun deleteFuelTank(id: String) { call { getApi().deleteFuelTank(id) } }
    suspend fun fillFuelTank(id: String, payload: kotlinx.serialization.json.JsonObject) { call { getApi().fillFuelTank(id, payload) } }
    /**
     * A null body returns a default-constructed response rather than failing.
     */
    suspend fun fuelTankMovements(id: String): FuelTankMovementsResponse = call { getApi().fuelTankMovements(id) }.body() ?: FuelTankMovementsResponse()
    /**
     * Same fallback: a null body returns a default response.
     */
    suspend fun createFuelLog(payload: kotlinx.serialization.json.JsonObject): FuelLogSaveResponse = call { getApi().createFuelLog(payload) }.body() ?: FuelLogSaveResponse()
    suspend fun deleteFuelLog(id: String) { call { getApi().deleteFuelLog(id) } }

}
