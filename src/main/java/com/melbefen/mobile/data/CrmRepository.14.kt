package com.melbefen.mobile.data

import java.io.IOException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import retrofit2.Response

class CrmRepository {

    /**
     * Richiede il provisioning della casella di posta.
     * La ragione sociale viene inviata solo se, tolti gli spazi, non è vuota.
     */
    suspend fun provisionMailbox(ragioneSociale: String?): MailProvisionResponse {
        val body = buildJsonObject {
            // A null or blank name omits the key, so the body can be an empty object.
            ragioneSociale?.trim()?.takeIf { it.isNotEmpty() }?.let { put("ragioneSociale", it) }
        }
        val res = call { api.provisionMailbox(body) }
        return res.body() ?: MailProvisionResponse()
    }

    /**
     * Registra l'interesse per una feature (lista d'attesa).
     */
    suspend fun registerFeatureInterest(feature: String?): Boolean {
        val body = buildJsonObject {
            put("feature", feature)
        }
        val res = call { api.waitlist(body) }
        // A "success" field in the body wins over the HTTP status. The status is used only when
        // the body is null.
        return res.body()?.success ?: res.isSuccessful
    }

    /**
     * Registra un accesso ai dati del tachigrafo.
     */
    suspend fun recordTachograph(target: String?, id: String?, date: String?): Boolean {
        val body = buildJsonObject {
            // Null arguments are sent as JSON null, not left out.
            put("target", target)
            put("id", id)
            put("date", date)
        }
        val res = call { api.recordTachograph(body) }
        return res.body()?.success ?: res.isSuccessful
    }

    suspend fun permissions(): PermissionsResponse {
        val res = call { api.getPermissions() }
        return res.body() ?: PermissionsResponse()
    }

    suspend fun workspaces(): WorkspacesResponse {
        val res = call { api.listWorkspaces() }
        return res.body() ?: WorkspacesResponse()
    }

    /** Analizza un file (base64) e restituisce i dati estratti. */
    suspend fun extractImport(entity: String?, fileName: String?, mimeType: String?, dataBase64: String?): DataImportExtractResponse {
        val body = buildJsonObject {
            put("entity", entity)
            put("fileName", fileName)
            put("mimeType", mimeType)
            put("dataBase64", dataBase64)
        }
        // A network failure becomes a readable summary instead of an exception, but a 401 below is
        // still thrown so the caller can handle the expired session.
        val res = try {
            api.dataImportExtract(body)
        } catch (e: IOException) {
            return DataImportExtractResponse(summary = "Nessuna connessione: controlla la rete e riprova.")
        }
        if (res.isSuccessful) return res.body() ?: DataImportExtractResponse(summary = "Risposta vuota dal server.")
        if (res.code() == 401) throw ApiException.Unauthorized()
        // Takes the first "error" or "message" string value from the error body. An escaped quote
        // inside the value cuts it short. If neither key is found, the generic summary below is
        // used.
        val msg = res.errorBody()?.string()?.let { Regex("\"(?:error|message)\"\\s*:\\s*\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        return DataImportExtractResponse(summary = msg ?: "Analisi del file non riuscita.")
    }

}
