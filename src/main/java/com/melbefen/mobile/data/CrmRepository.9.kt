package com.melbefen.mobile.data

import java.io.IOException
import kotlinx.serialization.json.JsonObject

// Suspend calls for mandate PDFs, rentals, and fuel card providers.
// Members used here and declared elsewhere in this class:
//
// private fun getApi(): CrmApi
class CrmRepository {

    @Throws(IOException::class)
    suspend fun mandatePdf(id: String): ByteArray {
        val response = call { getApi().mandatePdf(id) }.body()
        // A missing body yields an empty array rather than null, so callers see zero length.
        return response?.bytes() ?: ByteArray(0)
    }

    suspend fun rentals(): List<RentalRow> {
        val response = call { getApi().listRentals() }.body()
        return response?.rentals.orEmpty()
    }

    suspend fun createRental(payload: JsonObject): RentalSaveResponse {
        val response = call { getApi().createRental(payload) }.body()
        // Unlike patchRental, an empty body falls back to a default response built without the
        // rental id.
        return response ?: RentalSaveResponse()
    }

    suspend fun patchRental(id: String, payload: JsonObject): RentalSaveResponse {
        val response = call { getApi().patchRental(id, payload) }.body()
        // An empty body still means the patch went through.
        return response ?: RentalSaveResponse(id, true)
    }

    suspend fun deleteRental(id: String) {
        // The response body is never read here.
        call { getApi().deleteRental(id) }
    }

    suspend fun fuelCardProviders(): List<FuelCardProviderDto> {
        val response = call { getApi().listFuelCardProviders() }.body()
        return response?.items.orEmpty()
    }

    suspend fun createFuelCardProvider(payload: JsonObject): String? {
        val response = call { getApi().createFuelCardProvider(payload) }.body()
        // Null when the response has no body.
        return response?.id
    }
}
