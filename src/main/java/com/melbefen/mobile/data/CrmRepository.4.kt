package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject

/**
 * Warehouse movement and warehouse category calls: listing, creating, patching and
 * deleting them through the API.
 */
class CrmRepository {

    /**
     * A response without a body yields an empty WarehouseMovementsResponse rather than null.
     */
    suspend fun warehouseItemMovements(itemId: String): WarehouseMovementsResponse =
        call { getApi().warehouseItemMovements(itemId) }.body() ?: WarehouseMovementsResponse()

    /**
     * The response body is not read here.
     */
    suspend fun createWarehouseMovement(itemId: String, payload: JsonObject) {
        call { getApi().createWarehouseMovement(itemId, payload) }
    }

    suspend fun deleteWarehouseMovement(itemId: String, movId: String) {
        call { getApi().deleteWarehouseMovement(itemId, movId) }
    }

    /**
     * A missing body or missing categories field gives an empty list. warehouseId defaults to null
     * and is passed to the API unchanged.
     */
    suspend fun warehouseCategories(warehouseId: String? = null): List<WarehouseCategoryDto> =
        call { getApi().listWarehouseCategories(warehouseId) }.body()?.categories ?: emptyList()

    suspend fun createWarehouseCategory(payload: JsonObject): String =
        extractId(call { getApi().createWarehouseCategory(payload) }.body())

    suspend fun patchWarehouseCategory(id: String, payload: JsonObject) {
        call { getApi().patchWarehouseCategory(id, payload) }
    }

    suspend fun deleteWarehouseCategory(id: String) {
        call { getApi().deleteWarehouseCategory(id) }
    }
}
