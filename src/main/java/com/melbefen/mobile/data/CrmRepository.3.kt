package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject

class CrmRepository {
    // --- Warehouses ---
    suspend fun warehouses(): ListResponse<WarehouseDto> = body { api.listWarehouses() }
    suspend fun warehouseItems(): ListResponse<WarehouseItemDto> = body { api.listWarehouseItems() }

    /**
     * The new id is taken from the create response body, because the caller has no id before
     * creation.
     */
    suspend fun createWarehouse(payload: JsonObject): String = extractId(call { api.createWarehouse(payload) }.body())
    /**
     * Returns the caller's own id unchanged; the patch response body is never read.
     */
    suspend fun patchWarehouse(id: String, payload: JsonObject): String { call { api.patchWarehouse(id, payload) }; return id }
    suspend fun deleteWarehouse(id: String) { call { api.deleteWarehouse(id) } }

    suspend fun createWarehouseItem(payload: JsonObject): String = extractId(call { api.createWarehouseItem(payload) }.body())
    suspend fun patchWarehouseItem(id: String, payload: JsonObject): String { call { api.patchWarehouseItem(id, payload) }; return id }
    suspend fun deleteWarehouseItem(id: String) { call { api.deleteWarehouseItem(id) } }
}
