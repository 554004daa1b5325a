package com.melbefen.mobile.data

import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class CrmRepository {

    // ---- DDT Unload ----
    suspend fun unloadDdt(id: String, bytes: ByteArray, fileName: String, mime: String, note: String?): DdtUnloadResponse {
        // An unparseable mime string gives a null media type, so the part carries no content type.
        val filePart = MultipartBody.Part.createFormData(
            "file", fileName,
            bytes.toRequestBody(mime.toMediaTypeOrNull())
        )
        // A blank note is not sent at all
        val noteBody = note?.takeIf { it.isNotBlank() }?.toRequestBody("text/plain".toMediaType())
        // A missing response body falls back to a default DdtUnloadResponse.
        return call { api.unloadDdt(id, filePart, noteBody) }.body()
            ?: DdtUnloadResponse()
    }

    /**
     * A missing response body gives an empty array, so zero length means no PDF.
     */
    @Throws(IOException::class)
    suspend fun ddtPdf(id: String): ByteArray = call { api.ddtPdf(id) }.body()?.bytes() ?: ByteArray(0)

    // ---- Mandati ----
    suspend fun mandates(): ListResponse<MandateDto> = body { api.listMandates() }
    suspend fun createMandate(payload: JsonObject): MandateSaveResponse = call { api.createMandate(payload) }.body()
        ?: MandateSaveResponse()
    suspend fun patchMandate(id: String, payload: JsonObject) { call { api.patchMandate(id, payload) } }
    suspend fun deleteMandate(id: String) { call { api.deleteMandate(id) } }
    /**
     * The request body is an empty JSON object; a missing response body yields a default
     * MandateSendResponse.
     */
    suspend fun sendMandate(id: String): MandateSendResponse =
        call { api.sendMandate(id, buildJsonObject { }) }.body() ?: MandateSendResponse()

}
