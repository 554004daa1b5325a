package com.melbefen.mobile.data

import java.io.IOException
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CrmRepository {

    /**
     * Probe "vive/muore" sulla sez. "emesse": un solo list, page=0, chiamato
     * direttamente sull'API (senza `call{}`). `true` = risposta HTTP riuscita;
     * `false` = risposta non riuscita oppure errore di rete (IOException).
     */
    suspend fun invoicingAvailable(): Boolean {
        return try {
            // Only IOException is caught here, so any other exception from this call reaches the
            // caller instead of counting as unavailable.
            val res = getApi().listInvoices("emesse", 2000, 0)
            res.isSuccessful
        } catch (e: IOException) {
            // Errore di rete → modulo considerato non disponibile.
            false
        }
    }

    // ── Fatturazione ──
    // Filtri testuali vuoti o solo spazi vengono inviati come null.

    suspend fun invoicesList(section: String, year: Int, page: Int, q: String?, status: String?): InvoicesListResponse =
        call { getApi().listInvoices(section, year, page, q?.takeIf { it.isNotBlank() }, status?.takeIf { it.isNotBlank() }) }.body() ?: InvoicesListResponse()

    suspend fun receivedInvoicesList(year: Int, page: Int, q: String?, recStatus: String?): ReceivedListResponse =
        call { getApi().listReceivedInvoices(year = year, page = page, q = q?.takeIf { it.isNotBlank() }, status = recStatus?.takeIf { it.isNotBlank() }) }.body() ?: ReceivedListResponse()

    /**
     * The list methods fall back to an empty response when there is no body, but the detail
     * methods return null.
     */
    suspend fun invoiceDetail(id: String): InvoiceDetailDto? = call { getApi().getInvoice(id) }.body()

    suspend fun receivedInvoiceDetail(id: String): ReceivedDetailDto? = call { getApi().getReceivedInvoice(id) }.body()

    /**
     * Segna una fattura emessa pagata/non pagata. Il body si costruisce via
     * buildJsonObject; `paidAt` si invia solo se pagata e non vuota.
     */
    suspend fun markInvoicePaid(id: String, paid: Boolean, paidAt: String?): MarkPaidResponse =
        call {
            val body = buildJsonObject {
                put("paid", paid)
                // With paid false the body is just {"paid": false}, so any paidAt passed in is
                // dropped.
                if (paid && !paidAt.isNullOrBlank()) put("paidAt", paidAt)
            }
            getApi().markInvoicePaid(id, body)
        }.body() ?: MarkPaidResponse()

}
