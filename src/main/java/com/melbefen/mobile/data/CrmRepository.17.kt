package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject

class CrmRepository {

    // ── Drivers / Vendors ────────────────────────────────────────────────────────
    suspend fun createDriver(payload: JsonObject): String? {
        val body = call { api.createDriver(payload) }.body()
        // Null when no id can be read from the response, since a create has no id to fall back on.
        return extractId(body)
    }
    suspend fun patchDriver(id: String, payload: JsonObject): String {
        val body = call { api.patchDriver(id, payload) }.body()
        // Falls back to the id that was sent when the response body yields none, so callers always
        // get an id back.
        return extractId(body) ?: id
    }
    suspend fun deleteDriver(id: String) { call { api.deleteDriver(id) } }

    suspend fun createVendor(payload: JsonObject): String? {
        val body = call { api.createVendor(payload) }.body()
        return extractId(body)
    }
    suspend fun patchVendor(id: String, payload: JsonObject): String {
        val body = call { api.patchVendor(id, payload) }.body()
        return extractId(body) ?: id
    }
    suspend fun deleteVendor(id: String) { call { api.deleteVendor(id) } }

    // ── Employees ────────────────────────────────────────────────────────────────
    suspend fun employees(): List<EmployeeDto> =
        call { api.listEmployees() }.body()?.employees ?: emptyList()

}
