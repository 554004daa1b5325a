package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject

class CrmRepository(private val client: ApiClient) {
    private val api: CrmApi get() = client.api

    suspend fun trips() = body { api.listTrips() }
    suspend fun vehicles() = body { api.listVehicles() }
    suspend fun drivers() = body { api.listDrivers() }
    suspend fun clients() = body { api.listClients() }
    suspend fun expirations() = body { api.listExpirations() }
    suspend fun vendors() = body { api.listVendors() }

    /** Legge tutti i movimenti cassa (paginato, max 300/pag, max 100 pagine). */
    suspend fun cashMovements(): ListResponse<CashMovementDto> {
        val all = mutableListOf<CashMovementDto>()
        var page = 1
        val pageSize = 300
        var total = 0
        // At most 100 pages of 300, so 30,000 items.
        while (page <= 100) {
            val res = body { api.listCashMovements(page, pageSize) }
            all.addAll(res.items)
            total = res.total
            // A short page ends the loop; a positive total also ends it once reached.
            if (res.items.size < pageSize || (total > 0 && all.size >= total)) break
            page++
        }
        // When no positive total is reported, the number of items fetched is returned instead.
        return ListResponse(all, 1, all.size, if (total <= 0) all.size else total)
    }
    /** Crea un nuovo movimento cassa. Ritorna l'id creato. */
    suspend fun createCashMovement(payload: JsonObject): String {
        val res = call { api.createCashMovement(payload) }
        return extractId(res.body())
    }
    /** Aggiorna (PATCH) un movimento cassa esistente. */
    suspend fun patchCashMovement(id: String, payload: JsonObject): String {
        call { api.patchCashMovement(id, payload) }
        // The response body is not read; the caller's id is returned.
        return id
    }

}
