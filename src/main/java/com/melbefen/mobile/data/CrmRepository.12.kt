package com.melbefen.mobile.data

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CrmRepository {

    suspend fun syncInvoice(id: String): InvoiceSyncResponse =
        call { api.syncInvoice(id) }.body() ?: InvoiceSyncResponse()

    suspend fun deleteInvoice(id: String) {
        call { api.deleteInvoice(id) }
    }

    /**
     * A null status is sent as an explicit JSON null, so the field is cleared rather than left
     * out.
     */
    suspend fun setReceivedInvoiceStatus(id: String, managementStatus: String?) {
        call {
            api.patchReceivedInvoice(
                id,
                buildJsonObject { put("managementStatus", managementStatus) },
            )
        }
    }

    /**
     * A missing body yields an empty array, so callers must treat zero length as no PDF.
     */
    suspend fun invoicePdf(id: String): ByteArray {
        val response = call { api.invoicePdf(id) }
        return response.body()?.bytes() ?: ByteArray(0)
    }

    suspend fun receivedInvoicePdf(id: String): ByteArray {
        val response = call { api.receivedInvoicePdf(id) }
        return response.body()?.bytes() ?: ByteArray(0)
    }

    suspend fun displayPrefs(): DisplayPrefsResponse {
        val response = call { api.displayPrefs() }
        return response.body() ?: DisplayPrefsResponse()
    }

    suspend fun patchUserProfile(name: String) {
        // Surrounding whitespace is dropped before sending.
        call { api.patchUserMe(buildJsonObject { put("name", name.trim()) }) }
    }
}
