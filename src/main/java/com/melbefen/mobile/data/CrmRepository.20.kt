package com.melbefen.mobile.data

import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class CrmRepository {

    suspend fun chat(message: String, viaVoice: Boolean): ChatResponse =
        call { api.assistantChat(ChatRequest(message, viaVoice)) }.body() ?: ChatResponse()

    suspend fun chatMessages(after: String?): MessagesResponse =
        call { api.assistantMessages(after) }.body() ?: MessagesResponse()

    suspend fun executeAction(pendingId: String): ExecuteActionResponse =
        call { api.assistantExecute(ExecuteActionRequest(pendingId)) }.body()
            ?: ExecuteActionResponse(false, "Risposta vuota dal server.")

    // ---------- Voice ----------

    /** Invia l'audio (m4a) al server che lo trascrive. */
    suspend fun transcribe(audio: File): String {
        // m4a travels as audio/mp4 in form field "audio".
        val part = MultipartBody.Part.createFormData(
            "audio", audio.name, audio.asRequestBody("audio/mp4".toMediaType())
        )
        // No body or text gives an empty string.
        return call { api.assistantTranscribe(part) }.body()?.text.orEmpty()
    }

    /** Sintesi vocale: ritorna i byte audio della risposta dell'assistente. */
    suspend fun speak(text: String): ByteArray {
        // Only the first 4000 characters are sent, so longer replies are spoken in part.
        val body = call { api.assistantSpeak(SpeakRequest(text.take(4000))) }.body()
        // No body gives an empty array, never null.
        return body?.bytes() ?: ByteArray(0)
    }
}
