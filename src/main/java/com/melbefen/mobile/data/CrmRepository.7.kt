package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Remote calls for route geometry, route calculation, WhatsApp notices and DDT (delivery document)
// listing, creation, patching and deletion.
// Members declared elsewhere in the class and used here:
//   private fun getApi(): CrmApi
class CrmRepository {

    suspend fun routeGeometry(tripId: String): RouteGeometryResponse = call { getApi().routeGeometry(tripId) }.body() ?: RouteGeometryResponse()

    /**
     * An empty JSON object is sent as the request body. A missing response body gives a default
     * CalcRouteResponse, not null.
     */
    suspend fun calculateRoute(tripId: String): CalcRouteResponse = call { getApi().calculateRoute(tripId, buildJsonObject { }) }.body() ?: CalcRouteResponse()

    // Failures are ignored: the notice is best effort.
    suspend fun markWhatsappSent(tripId: String) {
        runCatching { call { getApi().whatsappSent(tripId, buildJsonObject { put("sent", true) }) } }
    }

    /**
     * A missing body or null items both give an empty list, so callers never see null.
     */
    suspend fun ddts(clientId: String? = null): List<DdtListItem> = call { getApi().listDdts(clientId) }.body()?.items ?: emptyList()

    suspend fun createDdt(payload: JsonObject): DdtCreateResponse {
        return call { getApi().createDdt(payload) }.body() ?: DdtCreateResponse()
    }

    /**
     * Response bodies are discarded for patch and delete.
     */
    suspend fun patchDdt(id: String, payload: JsonObject) { call { getApi().patchDdt(id, payload) } }
    suspend fun deleteDdt(id: String) { call { getApi().deleteDdt(id) } }

}
