package com.melbefen.mobile.data

import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class CrmRepository {

    // ======= Employees =======
    suspend fun employee(id: String): EmployeeDto? {
        val r = call {
            getApi().getEmployee(id)
        }.body()
        return r?.employee
    }

    suspend fun createEmployee(payload: JsonObject): String? {
        val r = call { getApi().createEmployee(payload) }.body()
        return extractId(r)
    }

    suspend fun patchEmployee(id: String, payload: JsonObject): String {
        call { getApi().patchEmployee(id, payload) }
        // The response body is ignored, so the caller always gets back the id it passed in.
        return id
    }

    suspend fun deleteEmployee(id: String) {
        call { getApi().deleteEmployee(id) }
    }

    // ======= Attachments =======
    suspend fun attachments(entityType: String, entityId: String): kotlin.collections.List<AttachmentDto> {
        val r = call { getApi().listAttachments(entityType, entityId) }.body()
        // A missing body reads as no attachments rather than null.
        return r?.items ?: emptyList()
    }

    suspend fun uploadAttachment(
        bytes: ByteArray,
        fileName: String,
        mime: String,
        entityType: String,
        entityId: String,
        period: String?,
    ): AttachmentDto? {
        // Plain-text multipart field
        fun txt(v: String) = v.toRequestBody("text/plain".toMediaType())

        // An unparseable mime sends the file part with no content type instead of throwing.
        val file = MultipartBody.Part.createFormData(
            "file", fileName, bytes.toRequestBody(mime.toMediaTypeOrNull()),
        )
        val r = call {
            // A null period leaves the period field out of the request entirely.
            getApi().uploadAttachment(file,
                txt(entityType), txt(entityId), period?.let { txt(it) })
        }.body()
        return r?.item
    }
}
