package com.melbefen.mobile.data

import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * This file holds part of the CrmRepository class: the calls that read and save
 * workspace, display, assistant and notification settings, plus the mail session lookup.
 *
 * Members used here but declared in other parts of the class:
 *   private fun getApi(): CrmApi
 */
class CrmRepository {

    suspend fun patchWorkspaceName(name: String) {
        call {
            getApi().patchWorkspaceCurrent(
                buildJsonObject { put("name", name.trim()) },
            )
        }
    }

    suspend fun patchDisplayPrefs(payload: kotlinx.serialization.json.JsonObject) {
        call { getApi().patchDisplayPrefs(payload) }
    }

    /**
     * An empty response body yields a default-constructed AssistantSettingsResponse.
     */
    suspend fun assistantSettings(): AssistantSettingsResponse =
        call { getApi().assistantSettings() }.body() ?: AssistantSettingsResponse()

    suspend fun saveAssistantSettings(payload: kotlinx.serialization.json.JsonObject): AssistantSettingsSaveResponse =
        call { getApi().putAssistantSettings(payload) }.body() ?: AssistantSettingsSaveResponse()

    suspend fun notifications(): NotificationsResponse =
        call { getApi().listNotifications() }.body() ?: NotificationsResponse()

    suspend fun markNotificationsRead(ids: List<String>) {
        val payload = buildJsonObject {
            // With an empty list the payload is {} and carries no "ids" key.
            if (ids.isNotEmpty()) {
                putJsonArray("ids") { ids.forEach { add(it) } }
            }
        }
        call { getApi().markNotificationsRead(payload) }
    }

    /**
     * Recupera la sessione mail del tenant. 401 → non autorizzato; 403 → nessun accesso alla
     * Posta; 409 → mailbox non provisionata. Gli errori di rete e del server diventano un
     * MailSessionResult.Error.
     */
    suspend fun gryonmailSession(): MailSessionResult {
        // Only IOException is turned into a result here; any other exception propagates to the
        // caller.
        val res = try {
            getApi().gryonmailSession()
        } catch (_: java.io.IOException) {
            return MailSessionResult.Error("Nessuna connessione: controlla la rete e riprova.")
        }
        // Specific status codes are matched before the success check, so 401, 403 and 409 never
        // reach the error-body parsing.
        return when (res.code()) {
            409 -> MailSessionResult.NotProvisioned
            401 -> MailSessionResult.Unauthorized
            403 -> MailSessionResult.Error("Non hai accesso alla Posta di questa azienda.")
            else -> {
                if (res.isSuccessful) {
                    val body = res.body()
                    // Ready needs both tokens; a 2xx body missing either one becomes an Error
                    // using the body's own message if present.
                    if (body?.accessToken != null && body.refreshToken != null) {
                        MailSessionResult.Ready(body.accessToken, body.refreshToken, body.email)
                    } else {
                        MailSessionResult.Error(body?.error ?: "Sessione mail non disponibile, riprova.")
                    }
                } else {
                    // Pull "error" or "message" out of the JSON error body, if present.
                    val detail = res.errorBody()?.string()?.let {
                        // Takes the first string-valued "error" or "message" key. An empty value
                        // or an escaped quote stops the match, falling back to the generic text.
                        Regex("\"(?:error|message)\"\\s*:\\s*\"([^\"]+)\"")
                            .find(it)?.groupValues?.get(1)
                    }
                    MailSessionResult.Error(detail ?: "Errore nel caricamento della Posta, riprova.")
                }
            }
        }
    }
}
