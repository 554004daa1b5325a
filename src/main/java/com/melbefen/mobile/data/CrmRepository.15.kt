package com.melbefen.mobile.data

import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

// This file shows part of the CrmRepository class: the calls for data import,
// CSV export, geocoding search and creating or patching clients.
// Members used here but declared in other parts of the class:
//   private fun getApi(): CrmApi
//   private fun extractId(obj: JsonObject?): String?
class CrmRepository {

    suspend fun applyImport(payload: JsonObject): DataImportApplyResponse {
        val res = try {
            getApi().dataImportApply(payload)
        } catch (e: IOException) {
            // A network failure is returned as a message rather than thrown, so callers get a
            // response either way.
            return DataImportApplyResponse(
                message = "Nessuna connessione: controlla la rete e riprova.",
            )
        }
        if (res.isSuccessful) return res.body() ?: DataImportApplyResponse(
            message = "Risposta vuota dal server.",
        )
        // Only 401 throws; every other failure status is turned into a response.
        if (res.code() == 401) throw ApiException.Unauthorized()
        // Any other failure: read the server's error details when the body is JSON
        val raw = res.errorBody()?.string().orEmpty()
        // An empty or non-JSON body gives null here, so every field falls back to null and the
        // message to the default.
        val json = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull()
        return DataImportApplyResponse(
            message = json?.get("error")?.jsonPrimitive?.contentOrNull ?: "Import non riuscito.",
            code = json?.get("code")?.jsonPrimitive?.contentOrNull,
            limit = json?.get("limit")?.jsonPrimitive?.intOrNull,
            current = json?.get("current")?.jsonPrimitive?.intOrNull,
            plan = json?.get("plan")?.jsonPrimitive?.contentOrNull,
        )
    }

    suspend fun exportCsv(entityKey: String): ByteArray {
        val res = call { getApi().exportEntity(entityKey, "csv") }
        // A missing body gives an empty array, never null.
        return res.body()?.bytes() ?: ByteArray(0)
    }

    suspend fun geocodeSearch(query: String): List<GeocodeHit> {
        val body = buildJsonObject {
            put("q", query)
            put("limit", 6)
            put("country", "it")
        }
        return call { getApi().geocode(body) }.body()?.results ?: emptyList()
    }

    suspend fun createClient(payload: JsonObject): String? =
        extractId(call { getApi().createClient(payload) }.body())

    suspend fun patchClient(id: String, payload: JsonObject): String =
        extractId(call { getApi().patchClient(id, payload) }.body()) ?: id
}
