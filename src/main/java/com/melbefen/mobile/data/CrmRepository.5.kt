package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject

class CrmRepository {
    /**
     * A missing body or missing created count reads as zero.
     */
    suspend fun seedWarehouseCategories(): Int =
        call { getApi().seedWarehouseCategories() }.body()?.created ?: 0

    suspend fun palletBalance(counterpartyId: String): PalletBalanceResponse =
        call { getApi().palletBalance(counterpartyId) }.body() ?: PalletBalanceResponse()

    suspend fun createPalletMovement(payload: JsonObject) { call { getApi().createPalletMovement(payload) } }
    suspend fun patchPalletMovement(id: String, payload: JsonObject) { call { getApi().patchPalletMovement(id, payload) } }

    suspend fun deletePalletMovement(id: String) { call { getApi().deletePalletMovement(id) } }

    /**
     * A response without a body yields an empty byte array, never null.
     */
    suspend fun palletStatement(counterpartyId: String): ByteArray =
        call { getApi().palletStatement(counterpartyId) }.body()?.bytes() ?: ByteArray(0)

    /**
     * A missing body returns a default TripSaveResponse instead of null.
     */
    suspend fun createTrip(payload: JsonObject): TripSaveResponse = call { getApi().createTrip(payload) }.body()
        ?: TripSaveResponse()

}
